/*
 * Checks that tasks are edited, deleted and completed from several screens in local mode. The
 * first test uses the inbox list with its swipe actions and checkbox; the second uses the calendar
 * and the four-quadrant view, which open the same edit sheet. Each test ends by reading titles and
 * states back through the app's services.
 */
package com.evveza.itodo.ui.tasks

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.evveza.itodo.data.model.TaskInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TaskEditTest : TasksTabTest() {

    private fun swipe(title: String) {
        // Dragging from the right edge to 300 px past the left edge reveals the row's actions;
        // waiting for idle lets the swipe settle before they are clicked.
        text(title).performTouchInput { swipeLeft(startX = right, endX = left - 300f) }
        rule.waitForIdle()
    }

    @Test
    fun swipeToEditOrDeleteAndTickToComplete() {
        enterLocalMode()
        seed(TaskInput("写周报"), TaskInput("买牛奶"), TaskInput("交电费"))
        chooseView("任务箱")
        waitFor("交电费")

        swipe("写周报")
        text("编辑").performClick()
        waitFor("编辑任务")
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("写月报")
        rule.onNodeWithContentDescription("提交").performClick()
        waitFor("写月报")
        waitGone("写周报")

        swipe("买牛奶")
        text("删除").performClick()
        waitFor("删除任务")
        // The first 删除 was the row action; this one is the confirm button, which text() picks as
        // the last drawn node.
        text("删除").performClick()
        waitGone("买牛奶")

        // Substring matching is used because the checkbox's parent may hold more text than the
        // title alone.
        rule.onNode(isToggleable() and hasParent(hasText("交电费", substring = true))).performClick()
        waitGone("交电费")
        chooseView("已完成")
        waitFor("交电费")

        // activeTasks also returns the completed task, as the next assertion shows, so it is
        // filtered out here.
        val active = runBlocking { container.services.activeTasks() }.filter { !it.isCompleted }.map { it.title }
        assertEquals(listOf("写月报"), active)
        assertTrue(runBlocking { container.services.activeTasks() }.single { it.title == "交电费" }.isCompleted)
    }

    @Test
    fun calendarAndEisenhowerEditThroughTheSameSheet() {
        enterLocalMode()
        seed(TaskInput("日历里的事", dueDate = dueInDays(0)), TaskInput("象限里的事", priority = 3))
        fun editTo(old: String, new: String) {
            waitFor(old)
            text(old).performClick()
            rule.waitForIdle()
            // 月历格子先打开当天的任务面板，再点其中的任务
            if (!has("编辑任务")) text(old).performClick()
            waitFor("编辑任务")
            rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(new)
            rule.onNodeWithContentDescription("提交").performClick()
            waitGone("编辑任务")
        }
        rule.onNodeWithContentDescription("日历").performClick()
        rule.waitForIdle()
        // If the calendar's current style does not show the task title, the month style is
        // switched so that it does.
        if (!has("日历里的事")) rule.onNodeWithContentDescription("切换月样式").performClick()
        editTo("日历里的事", "日历里改过的事")
        rule.onNodeWithContentDescription("四象限").performClick()
        editTo("象限里的事", "象限里改过的事")
        val titles = runBlocking { container.services.activeTasks() }.map { it.title }.toSet()
        assertEquals(setOf("日历里改过的事", "象限里改过的事"), titles)
    }
}
