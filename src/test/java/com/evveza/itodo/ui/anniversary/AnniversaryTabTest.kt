/*
 * Exercises the 纪念日 tab on top of AppTabTest. Anniversaries are seeded as repeating tasks straight
 * through the data layer, and the countdown, add, edit, delete, sort and error paths are then
 * driven through the UI. Two tests swap the JVM default time zone and restore it in finally,
 * because they need local days in a chosen zone. order ranks the given titles by their on-screen
 * top edge, which is how the sort order is observed.
 */
package com.evveza.itodo.ui.anniversary

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.TaskInput
import com.evveza.itodo.ui.habits.AppTabTest
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class AnniversaryTabTest : AppTabTest() {
    /** An anniversary first dated years ago, next falling [days] from today. */
    private fun make(title: String, days: Int) = data {
        // The stored date lies three years before the target day, so the screen has to carry it
        // forward to its next occurrence to show the days left.
        createTask(TaskInput(title, dueDate = DateUtil.isoString(DateUtil.addYears(DateUtil.addDays(DateUtil.startOfToday(), days), -3)), repeat = 5))
    }

    private fun open(first: String) {
        openTab("纪念日")
        waitFor(hasText(first))
    }

    private fun order(vararg titles: String) =
        titles.sortedBy { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }

    @Test
    fun addEditAndDeleteWithDaysLeft() {
        // West of UTC, so a day picked as UTC midnight must still be saved as that local day.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        // finally restores the zone even when the test fails, so later tests in the same JVM keep
        // the original default.
        try { addEditAndDelete() } finally { TimeZone.setDefault(zone) }
    }

    private fun addEditAndDelete() {
        enterLocalMode()
        make("结婚纪念日", 3)
        open("结婚纪念日")
        // Both the next occurrence's date and the countdown 3 must be shown.
        rule.onNodeWithText(formatDate(DateUtil.addDays(DateUtil.startOfToday(), 3))).assertExists()
        rule.onNodeWithText("3").assertExists()

        rule.onNodeWithContentDescription("新建任务").performClick()
        waitFor(hasText("添加纪念日"))
        // 日期一行显示的是本地的今天
        rule.onNodeWithText(SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(Date())).assertExists()
        // 创建 stays disabled until a title is entered.
        rule.onNodeWithText("创建").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("生日")
        rule.onNodeWithText("创建").performClick()
        // The new anniversary keeps the default date of today, so its countdown reads 今天 instead
        // of a number.
        waitFor(hasText("今天"))

        rule.onNodeWithText("生日").performClick()
        waitFor(hasText("编辑纪念日"))
        rule.onNode(hasSetTextAction()).performTextReplacement("妈妈生日")
        rule.onNodeWithText("保存").performClick()
        // The edit sheet must close before the renamed row is checked.
        waitFor(hasText("编辑纪念日"), present = false)
        rule.onNodeWithText("妈妈生日").assertExists()

        // A long press asks for confirmation before deleting.
        rule.onNodeWithText("妈妈生日").performTouchInput { longClick() }
        rule.onNodeWithText("确认删除「妈妈生日」？").assertExists()
        rule.onNodeWithText("删除").performClick()
        waitFor(hasText("妈妈生日"), present = false)
    }

    @Test
    fun daysLeftCountsWholeDaysAcrossSpringForward() {
        // The zone whose next change sets clocks forward, so the countdown spans a 23-hour day.
        val zoneId = listOf("America/New_York", "Australia/Sydney").map { ZoneId.of(it) }.first { it.rules.nextTransition(Instant.now()).isGap }
        // Days from today to the local day of that transition, plus one, so the anniversary falls
        // the day after the short day and the countdown spans it; for example, a transition 10
        // days out gives 11.
        val days = ChronoUnit.DAYS.between(LocalDate.now(zoneId), zoneId.rules.nextTransition(Instant.now()).instant.atZone(zoneId).toLocalDate()).toInt() + 1
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone(zoneId))
        try {
            enterLocalMode()
            make("春游", days)
            open("春游")
            // The count must come out in whole days, even though one of those days is only 23
            // hours long.
            rule.onNodeWithText("$days").assertExists()
        } finally { TimeZone.setDefault(zone) }
    }

    @Test
    fun sortModesAreRemembered() {
        enterLocalMode()
        // The sleeps make the creation times differ, so 按添加时间 has a strict order, newest first: 中,
        // then 远, then 近.
        make("近", 3); Thread.sleep(1100); make("远", 100); Thread.sleep(1100); make("中", 50)
        open("近")
        // The default order is nearest first: 3, 50, then 100 days.
        assertEquals(listOf("近", "中", "远"), order("近", "中", "远"))
        for ((label, expected) in listOf("最远优先" to listOf("远", "中", "近"), "按添加时间" to listOf("中", "远", "近"))) {
            rule.onNodeWithContentDescription("排序").performClick()
            rule.onNodeWithText(label).performClick()
            rule.waitForIdle()
            assertEquals(expected, order("近", "中", "远"))
        }
        // Waits until the last choice is saved in prefs before recreating, so the restart reads it
        // back.
        waitUntil { runBlocking { container.prefs.loadAnniversarySort() } == AnniversarySort.CREATED_DESC.raw }
        rule.activityRule.scenario.recreate()
        open("近")
        assertEquals(listOf("中", "远", "近"), order("近", "中", "远"))
    }

    @Test
    fun failedSaveShowsTheErrorDialog() {
        // With this server set up, the tab first raises a 提示 dialog, which must be dismissed
        // before the add sheet can be used.
        useServer(freePort(), "token")
        open("提示")
        rule.onNodeWithText("确定").performClick()
        waitFor(hasText("提示"), present = false)
        rule.onNodeWithContentDescription("新建任务").performClick()
        waitFor(hasText("添加纪念日"))
        rule.onNode(hasSetTextAction()).performTextInput("生日")
        rule.onNodeWithText("创建").performClick()
        waitFor(hasText("提示"))
        // The error text is looked for inside the dialog only, so matching text elsewhere on
        // screen does not count.
        rule.onNode(hasText("网络错误", substring = true) and hasAnyAncestor(isDialog())).assertExists()
    }
}
