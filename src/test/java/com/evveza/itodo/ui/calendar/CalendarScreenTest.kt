/*
 * Robolectric UI tests of the calendar tab inside a full MainActivity, on a fixed phone-sized
 * screen, so layouts and swipes match from run to run. openCalendar starts every test: it enters
 * local mode if the login screen shows, may seed five tasks relative to today through the
 * container's services, then opens the 日历 tab and waits for the weekly task. Tests switch views
 * through the popup menu and swipe the root to page. They check results on screen, in the data
 * layer through activeTasks, and in the prefs flows that remember the month and week styles across
 * activity recreation.
 */
package com.evveza.itodo.ui.calendar

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.unit.height
import androidx.test.core.app.ApplicationProvider
import com.evveza.itodo.ITodoApplication
import com.evveza.itodo.MainActivity
import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.TaskInput
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CalendarScreenTest {
    /**
     * Launches MainActivity before each test and exposes both the compose tree and the activity
     * scenario used for recreate.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<ITodoApplication>()
    /**
     * The start of the local day, from which every seeded due time and every expected title is
     * built.
     */
    private val today = DateUtil.startOfToday()

    private fun exists(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(5_000) { exists(text) }
    private fun tab(title: String) = rule.onNode(hasText(title) and hasClickAction())
    /**
     * Blocking reads from the data layer, so a UI action can be checked against what was stored.
     */
    private fun activeTitles() = runBlocking { app.container.services.activeTasks().map { it.title } }
    private fun done(title: String) = runBlocking { app.container.services.activeTasks().first { it.title == title }.isCompleted }
    /**
     * Takes the current value of a prefs flow.
     */
    private fun <T> saved(flow: Flow<T>) = runBlocking { flow.first() }

    /** 本地模式进入，造好今天、明天、下月、每周重复与全天的任务，再打开日历。 */
    private fun openCalendar(seed: Boolean = true) {
        val local = "本地模式（不登录，数据仅存本机）"
        // After recreate the app may already be in local mode, so either the login option or the
        // 日历 tab is awaited.
        rule.waitUntil(5_000) { exists(local) || exists("日历") }
        if (exists(local)) rule.onNodeWithText(local).performClick()
        rule.waitUntil(5_000) { exists("日历") }
        if (seed) runBlocking {
            // hour * 3_600_000L is hours in milliseconds past midnight, so 10 gives 10:00 on that
            // day.
            fun at(day: Long, hour: Int) = DateUtil.isoString(day + hour * 3_600_000L)
            app.container.services.run {
                createTask(TaskInput("今天任务", dueDate = at(today, 10)))
                createTask(TaskInput("明天任务", dueDate = at(DateUtil.addDays(today, 1), 15)))
                createTask(TaskInput("下月任务", dueDate = at(DateUtil.addMonths(today, 1), 9)))
                createTask(TaskInput("每周例会", dueDate = at(today, 8), repeat = 3))
                // Due at exactly midnight, which isAllDay treats as all day, as CalendarRulesTest
                // shows.
                createTask(TaskInput("全天任务", dueDate = at(today, 0)))
            }
        }
        tab("日历").performClick()
        // 每周例会 is due today and repeats, so its appearing shows that the tab has loaded the seeded
        // data.
        waitFor("每周例会")
    }

    private fun view(mode: String) {
        rule.onNodeWithContentDescription("切换视图").performClick()
        // The item is matched inside the popup, so the same label elsewhere is not clicked.
        rule.onNode(hasText(mode) and hasAnyAncestor(isPopup())).performClick()
        rule.waitForIdle()
    }

    private fun swipe(left: Boolean) {
        rule.onRoot().performTouchInput { if (left) swipeLeft() else swipeRight() }
        rule.waitForIdle()
    }

    private fun checkboxOf(title: String): SemanticsNodeInteraction =
        rule.onNode(isToggleable() and hasParent(hasText(title)))

    @Test
    fun monthGridAndListWithDaySheetAndRememberedStyle() {
        openCalendar()
        rule.onNodeWithText(format("yyyy年M月", today)).assertExists()
        // 每周重复的任务在本月之后的每周都出现
        assertTrue(rule.onAllNodesWithText("每周例会").fetchSemanticsNodes().size >= 2)
        // A left swipe pages to the next month; a right swipe comes back.
        swipe(left = true)
        rule.onNodeWithText(format("yyyy年M月", DateUtil.addMonths(today, 1))).assertExists()
        waitFor("下月任务")
        swipe(left = false)
        rule.onNodeWithText(format("yyyy年M月", today)).assertExists()

        // 点某天 → 当日任务面板：勾选完成、打开编辑
        rule.onNodeWithText("今天任务").performClick()
        // The day sheet's header shows the day as M月d日.
        waitFor(format("M月d日", today))
        checkboxOf("今天任务").performClick()
        rule.waitUntil(5_000) { done("今天任务") }
        // 勾选后日历在后台重载，勾选框随之更新
        rule.waitUntil(5_000) { rule.onAllNodes(isOn() and hasParent(hasText("今天任务"))).fetchSemanticsNodes().isNotEmpty() }
        // Only the clickable node is taken, and it opens 编辑任务.
        rule.onNode(hasText("全天任务") and hasClickAction()).performClick()
        waitFor("编辑任务")
        rule.onNode(hasText("全天任务") and hasSetTextAction()).assertExists()

        // 列表样式，重启后仍是列表样式
        rule.activityRule.scenario.recreate()
        openCalendar(seed = false)
        rule.onNodeWithContentDescription("切换月样式").performClick()
        // 3 项 appearing is the sign that the list style is on.
        waitFor("3 项")
        // Waits until the style reaches prefs, so the next recreate restores it rather than the
        // default.
        rule.waitUntil(5_000) { saved(app.container.prefs.calendarMonthListFlow) }
        rule.activityRule.scenario.recreate()
        openCalendar(seed = false)
        waitFor("3 项")
        // 每周重复的任务勾选后移到下一周
        checkboxOf("每周例会").performClick()
        // The count dropping from 3 项 to 2 项 is the visible sign of that move.
        rule.waitUntil(5_000) { exists("2 项") }
        rule.onNodeWithText("全天任务").performClick()
        waitFor("编辑任务")
    }

    @Test
    fun daySheetScrollsToItsLastTask() {
        openCalendar()
        // 12 项高优先级的杂事排在前面，把今天的原有任务挤到面板下方
        runBlocking { (1..12).forEach { app.container.services.createTask(TaskInput("杂事$it", dueDate = DateUtil.isoString(today + 12 * 3_600_000L), priority = 1)) } }
        // Recreating reloads the calendar with the twelve new tasks.
        rule.activityRule.scenario.recreate()
        openCalendar(seed = false)
        // With twelve more tasks, today's cell overflows into a +N badge; the substring match
        // accepts any count that starts with +1.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("+1", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("+1", substring = true).onFirst().performClick()
        waitFor("杂事12")
        // performScrollTo brings the pushed-down row into view before the click.
        checkboxOf("今天任务").performScrollTo().performClick()
        rule.waitUntil(5_000) { done("今天任务") }
    }

    @Test
    fun weekTimelineAndGridStepSelectAndOpen() {
        openCalendar()
        view("周")
        // The week view's header is weekRangeText of the current week's days.
        rule.onNodeWithText(weekRangeText(weekDates(0))).assertExists()
        // 全天条与时间轴
        rule.onNodeWithText("全天任务").assertExists()
        rule.onNodeWithText("今天任务").assertExists()
        // 选中本周另一天，日视图即显示那天
        val other = weekDates(0).first { !DateUtil.isSameDay(it, today) }
        // The day number alone, limited to clickable nodes, selects that day's cell.
        rule.onNode(hasText(format("d", other)) and hasClickAction()).performClick()
        view("日")
        // onFirst, because the day title can appear more than once.
        rule.onAllNodesWithText(dayTitle(other)).onFirst().assertExists()
        view("周")
        swipe(left = true)
        rule.onNodeWithText(weekRangeText(weekDates(1))).assertExists()
        swipe(left = false)
        rule.onNodeWithText(weekRangeText(weekDates(0))).assertExists()
        rule.onNodeWithText("全天任务").performClick()
        waitFor("编辑任务")

        // 7 天网格：重启后仍是网格；切到下一周
        rule.activityRule.scenario.recreate()
        openCalendar(seed = false)
        view("周")
        rule.onNodeWithContentDescription("切换周样式").performClick()
        waitFor(dayTitle(today))
        rule.waitUntil(5_000) { saved(app.container.prefs.calendarWeekGridFlow) }
        rule.activityRule.scenario.recreate()
        openCalendar(seed = false)
        view("周")
        waitFor(dayTitle(today))
        // 迷你月历从含本月 1 日的那周起，五周一样高，都在它的格子里（在第二行的日卡之上）
        val first = monthAnchor(weekStart(0))
        // Steps back to the Monday on or before the 1st. Monday's weekday is 2, as
        // CalendarRulesTest asserts, so it gives 0 days back, and on the same numbering Sunday (1)
        // gives 6.
        val firstMonday = DateUtil.addDays(first, -((DateUtil.weekday(first) + 5) % 7))
        // Each mini-calendar row is identified by its seven day numbers in order; 第N周 only names
        // the matcher in failure messages.
        fun miniWeek(i: Int) = rule.onNode(SemanticsMatcher("第${i + 1}周") { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } == (0..6).map { format("d", DateUtil.addDays(firstMonday, 7 * i + it)) }
        })
        val lastWeek = miniWeek(4).getBoundsInRoot()
        assertEquals(miniWeek(0).getBoundsInRoot().height, lastWeek.height)
        assertTrue(lastWeek.bottom <= rule.onNodeWithText(dayTitle(weekDates(0)[1])).getBoundsInRoot().top)
        swipe(left = true)
        rule.onNodeWithText(weekRangeText(weekDates(1))).assertExists()
        // The day card now shows next week's Monday.
        rule.onNodeWithText(dayTitle(DateUtil.addDays(weekStart(0), 7))).assertExists()
        rule.onAllNodesWithText("每周例会").onFirst().performClick()
        waitFor("编辑任务")
    }

    @Test
    fun dayTimelineAndYearView() {
        openCalendar()
        view("日")
        rule.onAllNodesWithText(dayTitle(today)).onFirst().assertExists()
        rule.onNodeWithText("全天任务").assertExists()
        checkboxOf("今天任务").performScrollTo().performClick()
        rule.waitUntil(5_000) { done("今天任务") }
        // 勾选后日历在后台重载，勾选框随之更新
        rule.waitUntil(5_000) { rule.onAllNodes(isOn() and hasParent(hasText("今天任务"))).fetchSemanticsNodes().isNotEmpty() }
        swipe(left = true)
        waitFor("明天任务")
        // 日期选择器：翻到下个月，选该月 1 日
        rule.onNode(hasText(dayTitle(DateUtil.addDays(today, 1))) and hasClickAction()).performClick()
        rule.onNodeWithContentDescription("下个月").performClick()
        // The 1st of the month after tomorrow's, which is the month the picker shows after 下个月.
        val first = DateUtil.addMonths(monthAnchor(DateUtil.addDays(today, 1)), 1)
        rule.onAllNodesWithText(format("yyyy年M月", first)).onFirst().assertExists()
        rule.onAllNodes(hasText("1") and hasClickAction()).onFirst().performClick()
        rule.onAllNodesWithText(dayTitle(first)).onFirst().assertExists()
        // Picking a day closes the picker, so its 下个月 button is gone.
        rule.onNodeWithContentDescription("下个月").assertDoesNotExist()

        // 年视图：切年，点某天进入该月，再返回年
        view("年")
        val year = format("yyyy", today).toInt()
        rule.onNodeWithText("${year}年").assertExists()
        swipe(left = true)
        rule.onNodeWithText("${year + 1}年").assertExists()
        swipe(left = false)
        // Taps the first clickable 15, which the next assertion expects to open January of that
        // year.
        rule.onAllNodes(hasText("15") and hasClickAction()).onFirst().performClick()
        rule.onNodeWithText("${year}年1月").assertExists()
        rule.onNodeWithContentDescription("返回年视图").performClick()
        rule.onNodeWithText("${year}年").assertExists()
    }

    @Test
    fun taskAddedInQuickAddShowsOnReturn() {
        openCalendar()
        tab("任务").performClick()
        rule.onNodeWithContentDescription("新建任务").performClick()
        rule.onNodeWithText("准备做什么？").performTextInput("新加的任务")
        rule.onNodeWithText("设置日期").performClick()
        // onLast takes the last clickable 今天, the one among the date options just opened.
        rule.onAllNodes(hasText("今天") and hasClickAction()).onLast().performClick()
        rule.onNodeWithContentDescription("提交").performClick()
        // Waits for the data layer before switching tabs, so what is checked is the calendar's
        // reload on return.
        rule.waitUntil(5_000) { "新加的任务" in activeTitles() }
        tab("日历").performClick()
        waitFor("新加的任务")
    }
}
