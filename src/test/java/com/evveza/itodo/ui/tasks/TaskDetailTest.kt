/*
 * Opens one task's detail page in local mode and walks through it end to end. It checks the
 * displayed fields and the images taken from the description, ticks a subtask, edits the title
 * through the edit sheet and completes the task. Each toggle is confirmed through semantics state
 * rather than by text.
 */
package com.evveza.itodo.ui.tasks

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.evveza.itodo.data.model.Subtask
import kotlinx.coroutines.runBlocking
import org.junit.Test

class TaskDetailTest : TasksTabTest() {

    /**
     * Polls for up to 10 s until at least one toggleable node that matches the matcher reports On.
     */
    private fun waitChecked(matcher: SemanticsMatcher) = rule.waitUntil(10_000) {
        rule.onAllNodes(isToggleable() and matcher).fetchSemanticsNodes()
            .any { it.config.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState.On }
    }

    @Test
    fun detailShowsFieldsTogglesSubtasksEditsAndCompletes() {
        enterLocalMode()
        runBlocking {
            val list = container.services.createTaskList("出行", "✈️")
            val tag = container.services.createTag("旅行", null)
            // The task is written straight through the local repository so that its subtask list
            // can be supplied with it.
            container.localRepository.createTask(
                "收拾行李", "带上护照\n![机票](a) ![签证](b)", list.id, dueInDays(1, 9), 3, listOf(tag.id), 1, 0, 0, false, null,
                subtasks = listOf(Subtask("s1", "充电器")),
            )
        }
        chooseView("出行")
        waitFor("收拾行李")
        text("收拾行李").performClick()
        waitFor("任务详情")
        listOf("带上护照", "明天 09:00", "高", "准时提醒", "#旅行", "充电器").forEach { waitFor(it) }

        // 一行两张图：各成一张
        listOf("机票", "签证").forEach { rule.onNodeWithContentDescription(it).assertExists() }
        text("充电器").performScrollTo().performClick()
        // The subtask's checkbox is found as a toggleable node whose parent holds the subtask
        // text.
        waitChecked(hasParent(hasText("充电器")))

        rule.onNodeWithContentDescription("编辑").performScrollTo().performClick()
        waitFor("编辑任务")
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("收拾背包")
        text("保存").performClick()
        waitFor("任务详情")
        waitFor("收拾背包")

        rule.onNodeWithContentDescription("完成").performScrollTo().performClick()
        waitChecked(hasAnySibling(hasText("收拾背包")))
        // single() holds because this is the only task created; the wait lasts until storage
        // reports the task completed.
        rule.waitUntil(10_000) { runBlocking { container.services.activeTasks() }.single().isCompleted }
    }
}
