/*
 * Fills the quick-add sheet field by field in local mode. It then checks that the task shows in
 * its chosen list and that every chosen value was stored. A second test checks that a blank title
 * keeps the sheet open and stores nothing.
 */
package com.evveza.itodo.ui.tasks

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.core.RepeatKind
import com.evveza.itodo.data.model.ReminderType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class QuickAddTest : TasksTabTest() {

    private fun openQuickAdd() {
        rule.onNodeWithContentDescription("新建任务").performClick()
        waitFor("新任务")
    }

    /**
     * Editable nodes in composition order: index 0 is the title field and index 1 the description.
     */
    private fun field(index: Int) = rule.onAllNodes(hasSetTextAction())[index]

    @Test
    fun quickAddSavesEveryFieldAndTheTaskAppearsInItsList() {
        enterLocalMode()
        runBlocking { container.services.createTaskList("家务", "🏠"); container.services.createTag("周末", null) }
        openQuickAdd()
        field(0).performTextInput("打扫房间")
        field(1).performTextInput("客厅和厨房")
        text("设置日期").performClick()
        waitFor("到期日")
        text("明天").performClick()
        waitGone("到期日")
        // Each pair opens a chip by its default label and then picks one option from it.
        listOf("优先级 无" to "高优先级", "不提醒" to "准时提醒", "收件箱" to "家务").forEach { (chip, option) ->
            text(chip).performClick()
            text(option).performClick()
        }
        // The tag chip is clicked a second time to close its picker after #周末 is selected.
        text("标签").performClick(); text("#周末").performClick(); text("标签").performClick()
        text("不重复").performClick(); text("自定义").performScrollTo().performClick()
        text("一").performClick(); text("三").performClick()
        text("每周一、三").performClick()
        rule.onNodeWithContentDescription("提交").performClick()
        waitGone("新任务")

        chooseView("家务")
        waitFor("打扫房间")
        val task = runBlocking { container.services.activeTasks() }.single { it.title == "打扫房间" }
        assertEquals("客厅和厨房", task.description)
        assertTrue(DateUtil.isTomorrow(DateUtil.parse(task.dueDate)!!))
        assertEquals(3, task.priority)
        assertEquals(ReminderType.AT_TIME.raw, task.reminderType)
        assertEquals(listOf("周末"), task.tags?.map { it.name })
        assertEquals(RepeatKind.WEEKLY_CUSTOM.raw, task.repeat)
        // Monday is bit 1 and Wednesday bit 3, so the mask is 2 + 8 = 10, written 0b1010.
        assertEquals(0b1010, task.repeatWeekdays) // 周一、周三（第 0 位为周日）
    }

    @Test
    fun anEmptyTitleIsRefusedWithAMessage() {
        enterLocalMode()
        openQuickAdd()
        // Three spaces must count as an empty title, so the sheet stays open and nothing is
        // stored.
        field(0).performTextInput("   ")
        rule.onNodeWithContentDescription("提交").performClick()
        waitFor("请输入任务标题")
        assertTrue(has("新任务"))
        assertTrue(runBlocking { container.services.activeTasks() }.isEmpty())
    }
}
