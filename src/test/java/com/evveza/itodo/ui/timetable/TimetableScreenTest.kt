/*
 * Runs one timetable scenario twice: once in local mode and once against a server with a newly
 * registered account. The scenario creates a semester, adds courses and checks their day and time
 * order. It checks that an overlap and an empty name are rejected, edits and deletes courses, and
 * confirms after an activity restart that the changes were kept.
 */
package com.evveza.itodo.ui.timetable

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.evveza.itodo.ui.habits.AppTabTest
import org.junit.Assert.assertTrue
import org.junit.Test

class TimetableScreenTest : AppTabTest() {
    private fun openTimetableTab() {
        openTab("课程")
        waitFor(hasText("新建学期"))
    }

    /**
     * A null name leaves the name field as it is, which the edit step uses to change only the day
     * and times.
     */
    private fun fillCourse(name: String?, day: String, start: String, end: String) {
        if (name != null) rule.onNodeWithContentDescription("名称").performTextReplacement(name)
        rule.onNodeWithText(day).performClick()
        rule.onNodeWithContentDescription("开始时间").performTextReplacement(start)
        rule.onNodeWithContentDescription("结束时间").performTextReplacement(end)
    }

    private fun addCourse(name: String, day: String, start: String, end: String) {
        // 上一个表单关闭完才点添加，否则点击落在它的遮罩上
        waitFor(hasText("添加课程"), present = false)
        rule.onNodeWithContentDescription("新建任务").performClick()
        waitFor(hasText("添加课程"))
        fillCourse(name, day, start, end)
        rule.onNodeWithText("保存").performClick()
    }

    /**
     * Uses onNodeWithText, so exactly one node may carry the text when this is called.
     */
    private fun top(text: String) = rule.onNodeWithText(text).getBoundsInRoot().top

    @Test
    fun localMode() {
        enterLocalMode()
        semesterCoursesOverlapEditDeleteAndRestart()
    }

    @Test
    fun serverMode() {
        val port = freePort()
        // Here the server is started before the app is pointed at it with a registered account.
        startServer(port)
        useServer(port, registerOnServer(port))
        semesterCoursesOverlapEditDeleteAndRestart()
    }

    private fun semesterCoursesOverlapEditDeleteAndRestart() {
        openTimetableTab()
        rule.onNodeWithText("新建学期").performClick()
        rule.onNodeWithContentDescription("学期名称").performTextReplacement("2026 秋季学期")
        rule.onNodeWithText("保存").performClick()
        waitFor(hasText("已新建学期「2026 秋季学期」"))

        addCourse("高等数学", "三", "10:00", "11:40")
        waitFor(hasText("高等数学"))
        // The start is typed as 8:00 but is expected back padded as 08:00 in the row checked
        // below.
        addCourse("大学英语", "一", "8:00", "09:40")
        waitFor(hasText("大学英语"))
        waitFor(hasText("星期一"))
        // 按星期、同日按时间排列，课程下显示所属学期
        assertTrue(top("星期一") < top("大学英语") && top("大学英语") < top("星期三") && top("星期三") < top("高等数学"))
        rule.onNodeWithText("08:00–09:40 · 2026 秋季学期").assertExists()

        // 同日时段重叠被拒绝；空名称不能保存
        addCourse("线性代数", "三", "11:00", "12:00")
        waitFor(hasText("该时段已有「高等数学」（星期三 10:00–11:40），请调整时间。"))
        rule.onNodeWithContentDescription("名称").performTextReplacement("")
        rule.onNodeWithText("保存").assertIsNotEnabled()
        rule.onNodeWithText("取消").performClick()
        rule.waitForIdle()

        // 编辑：改到星期五 14:00 → 移到星期五；删除英语
        rule.onNodeWithText("高等数学").performClick()
        waitFor(hasText("编辑课程"))
        fillCourse(null, "五", "14:00", "15:40")
        rule.onNodeWithText("保存").performClick()
        waitFor(hasText("星期五"))
        // Once its only course has moved, Wednesday's header disappears.
        rule.onNodeWithText("星期三").assertDoesNotExist()
        // The first delete icon belongs to the English course, which now sorts first under Monday.
        rule.onAllNodesWithContentDescription("删除")[0].performClick()
        rule.onNodeWithText("删除").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("大学英语")).fetchSemanticsNodes().isEmpty() }

        // Recreating the activity checks that both the edit and the deletion were kept.
        rule.activityRule.scenario.recreate()
        openTimetableTab()
        waitFor(hasText("高等数学"))
        rule.onNodeWithText("14:00–15:40 · 2026 秋季学期").assertExists()
        rule.onNodeWithText("大学英语").assertDoesNotExist()
    }
}
