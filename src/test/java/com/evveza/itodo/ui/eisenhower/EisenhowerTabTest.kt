/*
 * Drives the four-quadrant tab through the UI after seeding four tasks that differ in priority and
 * due date. It checks where each task lands, the due-range filter, completion from a row, the grid
 * toggle surviving activity recreation, a stored quadrant order, and editing and adding through
 * the quick-add sheet. Placement is measured on screen: in the single-column layout a task belongs
 * to the nearest quadrant header above it. Stored results are read back through the inherited
 * `data` helper.
 */
package com.evveza.itodo.ui.eisenhower

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.TaskInput
import com.evveza.itodo.data.model.TaskScope
import com.evveza.itodo.ui.habits.AppTabTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class EisenhowerTabTest : AppTabTest() {
    /**
     * Builds the ISO string for noon of the day `days` after today. The start of today plus 12
     * hours puts the instant mid-day rather than on a midnight boundary, so due(0) is today at
     * 12:00 and due(1) is tomorrow at 12:00.
     */
    private fun due(days: Int) = DateUtil.isoString(DateUtil.addDays(DateUtil.startOfToday(), days) + 12 * 3_600_000L)

    /**
     * Seeds four tasks: priority 3 due today, priority 2 due in 10 days, priority 1 due tomorrow,
     * and one with no due date or priority. Their expected quadrants are asserted in the first
     * test.
     */
    private fun makeTasks() = data {
        createTask(TaskInput("交报告", dueDate = due(0), priority = 3))
        createTask(TaskInput("学英语", dueDate = due(10), priority = 2))
        createTask(TaskInput("回邮件", dueDate = due(1), priority = 1))
        createTask(TaskInput("刷视频"))
    }

    private fun open(first: String) {
        openTab("四象限")
        // Waiting for a known title makes sure the list has loaded before any bounds are measured.
        waitFor(hasText(first))
    }

    /**
     * This reads the top edge in root coordinates. onNodeWithText fails when several nodes match,
     * so the title must appear exactly once on screen.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /** In the single column, the quadrant whose header is the nearest above the task. */
    private fun quadrantOf(title: String): String {
        val y = top(title)
        // Pairs each header with its top edge, keeps the headers above the task, and takes the
        // lowest of them. For example, with headers at 100, 300, 500 and 700 and a task at 350, it
        // picks the one at 300. If no header is above the task, maxBy throws.
        return QuadrantSpec.entries.map { it.title to top(it.title) }.filter { it.second < y }.maxBy { it.second }.first
    }

    private fun pick(range: String) {
        rule.onNodeWithContentDescription("范围").performClick()
        // Restricting the match to a popup keeps the menu item apart from any identical range
        // label shown elsewhere on the screen.
        rule.onNode(hasText(range) and hasAnyAncestor(isPopup())).performClick()
        rule.waitForIdle()
    }

    /**
     * Checks the four seeded titles in their fixed order and asserts that the ones present equal
     * the arguments. Arguments must therefore be listed in that same order.
     */
    private fun shown(vararg titles: String) =
        listOf("交报告", "学英语", "回邮件", "刷视频").filter { rule.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }
            .also { assertEquals(titles.toList(), it) }

    @Test
    fun quadrantsByPriorityAndDueRangesAndComplete() {
        enterLocalMode()
        makeTasks()
        open("交报告")
        assertEquals(
            listOf("重要且紧急", "重要不紧急", "紧急不重要", "不紧急不重要"),
            listOf("交报告", "学英语", "回邮件", "刷视频").map { quadrantOf(it) },
        )
        // With due dates of today, tomorrow and +10 days: 今天 keeps only today's task and 最近 7 天
        // adds tomorrow's. Whether +10 falls inside 本月 depends on the date, so that case only
        // asserts that the undated task is hidden. 全部 shows all four.
        pick("今天"); shown("交报告")
        pick("最近 7 天"); shown("交报告", "回邮件")
        pick("本月"); rule.onNodeWithText("刷视频").assertDoesNotExist()
        pick("全部"); shown("交报告", "学英语", "回邮件", "刷视频")

        // Ticks the toggleable inside the 交报告 row. The task must then leave the list and be the
        // only one in the completed scope.
        rule.onNode(isToggleable() and hasAnyAncestor(hasText("交报告"))).performClick()
        waitFor(hasText("交报告"), present = false)
        assertEquals(listOf("交报告"), data { tasks(TaskScope.COMPLETED) }.map { it.title })
    }

    @Test
    fun gridToggleIsRememberedAndStoredQuadrantOrderHonoured() {
        enterLocalMode()
        makeTasks()
        // The custom order is stored before the tab is first opened, and the header order read
        // from the screen must follow it.
        runBlocking { container.prefs.setQuadrantOrder("notUrgentNotImportant,urgentImportant,importantNotUrgent,urgentNotImportant") }
        open("交报告")
        assertEquals(
            listOf("不紧急不重要", "重要且紧急", "重要不紧急", "紧急不重要"),
            QuadrantSpec.entries.sortedBy { top(it.title) }.map { it.title },
        )
        rule.onNodeWithContentDescription("切换四宫格显示").performClick()
        // Waits until the grid flag is actually stored before recreating, so the restarted
        // activity reads the new value.
        waitUntil { runBlocking { container.prefs.loadEisenhowerGrid() } }
        rule.activityRule.scenario.recreate()
        openTab("四象限")
        waitFor(hasText("交报告"))
        // The toggle now offers a switch back to a single column, which shows that grid mode was
        // restored.
        rule.onNodeWithContentDescription("切换单列显示").assertExists()
    }

    @Test
    fun openEditsInQuickAddAndAddButtonCreatesIntoItsQuadrant() {
        enterLocalMode()
        makeTasks()
        open("学英语")
        rule.onNodeWithText("学英语").performClick()
        waitFor(hasText("编辑任务"))
        // Of the text fields, only the title field holds 学英语, so it is the one that gets replaced.
        rule.onNode(hasSetTextAction() and hasText("学英语")).performTextReplacement("学法语")
        rule.onNodeWithContentDescription("提交").performClick()
        waitFor(hasText("编辑任务"), present = false)
        // Renaming keeps priority 2 and the +10-day due date, so the task stays in 重要不紧急.
        assertEquals("重要不紧急", quadrantOf("学法语"))

        rule.onNodeWithContentDescription("新建任务").performClick()
        waitFor(hasText("新任务"))
        // The first text field of the new-task sheet takes the title. Nothing else is set.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("整理桌面")
        rule.onNodeWithContentDescription("提交").performClick()
        waitFor(hasText("新任务"), present = false)
        // A task with only a title lands in the same quadrant as the seeded task that has no
        // priority or due date.
        assertEquals("不紧急不重要", quadrantOf("整理桌面"))
    }
}
