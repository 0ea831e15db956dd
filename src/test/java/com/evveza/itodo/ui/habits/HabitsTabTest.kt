/*
 * Covers the habits tab: creating a habit through the form with every field checked in storage,
 * checking in and undoing from the list row, the detail calendar with past catch-up and future
 * refusal, editing, deleting, the yearly heatmap, and one run against the Node server stub. Most
 * assertions read the stored habit back through `data { habits() }` as well as the screen. Each
 * test starts signed out, as the base class leaves it.
 */
package com.evveza.itodo.ui.habits

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.HabitInput
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HabitsTabTest : AppTabTest() {
    private fun openHabits(vararg names: String) {
        openTab("习惯")
        // With no names given, the helper waits for the empty-state text instead.
        waitFor(hasText(names.firstOrNull() ?: "还没有习惯"))
    }

    /** The check-in circle of a row: the clickable inside the row that shows the name. */
    private fun checkIn(name: String) = rule.onNode(hasClickAction() and hasAnyAncestor(hasText(name)))

    private fun dayCell(day: Long) =
        rule.onNode(hasText(Calendar.getInstance().apply { timeInMillis = day }.get(Calendar.DAY_OF_MONTH).toString()) and hasClickAction())

    private fun addHabit(name: String) {
        rule.onNodeWithContentDescription("新建任务").performClick()
        waitFor(hasText("新习惯"))
        // 创建 stays disabled while the name is empty, and the placeholder is visible.
        rule.onNodeWithText("创建").assertIsNotEnabled()
        rule.onNodeWithText("习惯名...").assertExists()
        // The first text field is the name. The sheet is left open for the caller to fill more
        // fields and press 创建.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(name)
        rule.onNodeWithText("创建").assertIsEnabled()
    }

    @Test
    fun formSavesEveryFieldAndListsTheHabit() {
        enterLocalMode()
        openHabits()
        addHabit("晨跑")
        rule.onNodeWithText("晨").performClick()
        rule.onNodeWithText("🔥").performClick()
        rule.onNodeWithContentDescription("#4dabf7").performClick()
        rule.onNodeWithContentDescription("自定义颜色").performClick()
        // Sets the custom color slider to 120. The expected color below is the HSV color with hue
        // 120, saturation 0.6 and value 0.95.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(120f) }
        rule.onNodeWithText("确定").performClick()
        rule.onNodeWithText("养成").performClick()
        // Switching 养成 to 戒除 is stored as habitType "quit".
        rule.onNodeWithText("戒除").performClick()
        rule.onNodeWithText("每天").performClick()
        rule.onNodeWithText("每周").performClick()
        // Two increments give 3 天 in weekly mode, which the stored targetDays of 3 confirms.
        repeat(2) { rule.onNodeWithText("+").performClick() }
        rule.onNodeWithText("3 天").assertExists()
        rule.onNodeWithText("不提醒").performScrollTo().performClick()
        // Choosing 每天提醒 at 09:00 is stored as reminderType 1 with reminderTime "09:00".
        rule.onNodeWithText("每天提醒").performClick()
        rule.onNodeWithText("09:00").performScrollTo().performClick()
        rule.onNodeWithText("确定").performClick()
        // The second text field is the note.
        rule.onAllNodes(hasSetTextAction())[1].performScrollTo().performTextInput("6 点出门")
        rule.onNodeWithText("创建").performClick()

        waitFor(hasText("每周 3 天"))
        rule.onNodeWithText("1 项").assertExists()
        val h = data { habits() }.single()
        assertEquals(listOf("晨跑", "🔥", colorHex(Color.hsv(120f, 0.6f, 0.95f)), "quit", "weekly", "6 点出门"), listOf(h.name, h.icon, h.color, h.habitType, h.frequency, h.note))
        assertEquals(listOf(3, 1), listOf(h.targetDays, h.reminderType))
        assertEquals("09:00", h.reminderTime)
    }

    @Test
    fun checkInTodayFromTheRowAndUndo() {
        enterLocalMode()
        data { createHabit(HabitInput("喝水", "daily", 7, "build")) }
        openHabits("喝水")
        // The first tap marks today done and shows ✓. The second tap below undoes it.
        checkIn("喝水").performClick()
        waitFor(hasText("✓"))
        assertEquals(true, data { habits() }.single().doneToday)
        checkIn("喝水").performClick()
        waitFor(hasText("✓"), present = false)
        assertEquals(false, data { habits() }.single().doneToday)
    }

    @Test
    fun detailCatchesUpRefusesFutureEditsAndDeletes() {
        enterLocalMode()
        val id = data { createHabit(HabitInput("读书", "daily", 7, "build")) }.id
        openHabits("读书")
        rule.onNodeWithText("读书").performClick()
        waitFor(hasText("连续打卡"))
        rule.onNodeWithText("本周完成").assertExists()

        val today = DateUtil.startOfToday()
        // Steps back (weekday + 5) % 7 days: an offset of 0 when weekday is 2 and 6 when it is 1.
        // The test uses the result as the current week's Monday.
        val monday = DateUtil.addDays(today, -((DateUtil.weekday(today) + 5) % 7))
        rule.onNodeWithText("<").performClick()
        dayCell(DateUtil.addDays(monday, -7)).performClick()
        // Catching up on a day in the previous week is confirmed in the stored monthly data, not
        // only on screen.
        waitUntil { data { habitDetail(id) }.monthlyData[dayKey(DateUtil.addDays(monday, -7))] == true }
        rule.onNodeWithText("本周").performClick()
        rule.onNodeWithText(">").performClick()
        dayCell(DateUtil.addDays(monday, 7)).performClick()
        // Tapping next week's Monday is refused with a message instead of being saved.
        waitFor(hasText("不能为未来日期打卡"))

        rule.onNodeWithText("编辑").performClick()
        waitFor(hasText("编辑习惯"))
        rule.onNode(hasSetTextAction() and hasText("读书")).performTextReplacement("读书 30 分钟")
        rule.onNodeWithContentDescription("#69db7c").performClick()
        rule.onNodeWithText("保存").performClick()
        waitFor(hasText("编辑习惯"), present = false)
        // The stored color follows the swatch picked in the edit dialog.
        assertEquals("#69db7c", data { habits() }.single().color)

        rule.onNodeWithText("读书 30 分钟").performClick()
        waitFor(hasText("删除习惯"))
        rule.onNodeWithText("删除习惯").performClick()
        rule.onNodeWithText("删除").performClick()
        // After the confirmed delete, the empty-state text returns and storage holds no habits.
        waitFor(hasText("还没有习惯"))
        assertTrue(data { habits() }.isEmpty())
    }

    @Test
    fun yearHeatmapShowsCheckedDaysAndStepsYears() {
        enterLocalMode()
        // Creates the habit and checks it in once for today before the tab opens.
        data { toggleHabit(createHabit(HabitInput("冥想", "daily", 7, "build")).id) }
        val year = Calendar.getInstance().get(Calendar.YEAR)
        openHabits("冥想")
        rule.onNodeWithContentDescription("年度热力图").performClick()
        waitFor(hasText("$year 年"))
        rule.onNodeWithText("1 天有打卡").assertExists()
        rule.onNodeWithText("<").performClick()
        rule.onNodeWithText("${year - 1} 年").assertExists()
        rule.onNodeWithText("0 天有打卡").assertExists()
        rule.onNodeWithText("今天").performClick()
        // Going back a year shows 0 checked days, and 今天 returns to the current year with its
        // single day.
        rule.onNodeWithText("1 天有打卡").assertExists()
    }

    @Test
    fun addAndCheckInAgainstTheServer() {
        val port = freePort()
        startServer(port)
        // Registers on the stub, then signs in with the returned token and restarts, so the tab is
        // used in signed-in mode.
        useServer(port, registerOnServer(port))
        openHabits()
        addHabit("跑步")
        rule.onNodeWithText("创建").performClick()
        waitFor(hasText("新习惯"), present = false)
        checkIn("跑步").performClick()
        waitFor(hasText("✓"))
        // Reads the habit back through the container services to confirm the check-in was stored.
        assertEquals(true, data { habits() }.single().doneToday)
    }
}
