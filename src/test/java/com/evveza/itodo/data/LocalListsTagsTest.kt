/*
 * Checks task lists and tags through AppServices in local mode. A list's count includes only its
 * open tasks, and deleting the list removes its tasks, whether open or completed. A tag's count
 * skips deleted tasks, and tag names must be unique. Deleting a tag detaches it from tasks that
 * keep existing.
 */
package com.evveza.itodo.data

import com.evveza.itodo.data.local.LocalRepositoryException
import com.evveza.itodo.data.model.TaskInput
import com.evveza.itodo.data.model.TaskScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalListsTagsTest : LocalModeTest() {

    @Test
    fun listsCountOpenTasksAndDeleteTakesTheirTasks() = runBlocking {
        // The colour is given as an ARGB Long.
        val list = services.createTaskList("生活", "🏠", 0xFF4CAF50)
        services.createTask(TaskInput("买菜", listId = list.id))
        // Completing the second task leaves one open task in the list, which is the expected count
        // of 1.
        services.toggle(services.createTask(TaskInput("洗衣服", listId = list.id)))
        assertEquals(listOf("生活" to 1), services.taskLists().map { it.name to it.tasksCount })

        // Deleting the list also removes both of its tasks: the active and completed views end up
        // empty.
        services.deleteTaskList(list.id)
        assertTrue(services.taskLists().isEmpty())
        assertTrue(services.activeTasks().isEmpty())
        assertTrue(services.tasks(TaskScope.COMPLETED).isEmpty())
    }

    @Test
    fun tagsCountLiveTasksAndRefuseDuplicateName() = runBlocking {
        val tag = services.createTag("阅读", 0xFF2196F3)
        val book = services.createTask(TaskInput("读完一本书", tagIds = listOf(tag.id)))
        services.createTask(TaskInput("读论文", tagIds = listOf(tag.id)))
        // The deleted task no longer counts toward the tag, which leaves 1.
        services.deleteTask(book.id)
        assertEquals(listOf("阅读" to 1), services.tags().map { it.name to it.taskCount })

        // Only the name is repeated (no colour), and the call is still refused, so uniqueness is
        // checked by name.
        val e = assertThrows(LocalRepositoryException::class.java) { runBlocking { services.createTag("阅读") } }
        assertEquals("标签已存在", e.message)

        services.deleteTag(tag.id)
        assertTrue(services.tags().isEmpty())
        // The surviving task keeps existing but no longer carries the deleted tag.
        assertTrue(services.activeTasks().single().tags.isNullOrEmpty())
    }
}
