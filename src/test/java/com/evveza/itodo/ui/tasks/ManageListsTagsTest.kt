/*
 * Exercises the list and tag management views in local mode. Items are created through a header
 * button and its dialog, checked on screen with their task counts, and deleted through the delete
 * button on their own row. Each test ends by reading the stored lists or tags back through the
 * app's services.
 */
package com.evveza.itodo.ui.tasks

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.evveza.itodo.data.model.TaskInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs

class ManageListsTagsTest : TasksTabTest() {

    private fun create(button: String, name: String) {
        rule.onNodeWithContentDescription(button).performClick()
        waitFor("创建")
        // Types into the last editable node, which is the dialog's field because the dialog is
        // drawn over the page.
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput(name)
    }

    /** 点与 [row] 同一行的删除按钮，再确认。 */
    private fun delete(row: String, message: String) {
        val y = text(row).fetchSemanticsNode().boundsInRoot.center.y
        val buttons = rule.onAllNodesWithContentDescription("删除")
        // Delete icons carry no row label, so the one whose vertical center lies within 40 px of
        // the row text's center is taken; if none matches, index is -1 and the lookup fails the
        // test.
        val index = buttons.fetchSemanticsNodes().indexOfFirst { abs(it.boundsInRoot.center.y - y) < 40f }
        buttons[index].performClick()
        waitFor(message)
        text("删除").performClick()
    }

    @Test
    fun tagsAreCreatedCountedAndDeleted() {
        enterLocalMode()
        val tag = runBlocking { container.services.createTag("学习", null) }
        seed(TaskInput("背单词", tagIds = listOf(tag.id)), TaskInput("做习题", tagIds = listOf(tag.id)))
        chooseView("管理标签")
        waitFor("#学习")
        // Both seeded tasks carry this tag, so its count reads 2; the tag created below has no
        // tasks and reads 0.
        waitFor("2")
        create("新建标签", "阅读")
        text("创建").performClick()
        waitFor("#阅读")
        waitFor("0")
        delete("#学习", "确定删除标签「#学习」吗？")
        waitGone("#学习")
        assertEquals(listOf("阅读"), runBlocking { container.services.tags() }.map { it.name })
    }

    @Test
    fun listsAreCreatedWithAnEmojiAndDeleted() {
        enterLocalMode()
        chooseView("管理清单")
        create("新建清单", "旅行")
        text("🚀").performClick()
        text("创建").performClick()
        waitGone("创建")
        assertEquals(listOf("旅行" to "🚀"), runBlocking { container.services.taskLists() }.map { it.name to it.icon })
        delete("旅行", "确定删除清单「旅行」吗？")
        waitGone("旅行")
        assertTrue(runBlocking { container.services.taskLists() }.isEmpty())
    }
}
