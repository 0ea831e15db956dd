/*
 * Covers the task lifecycle through AppServices in local mode. It checks creation with a list, a
 * tag, a reminder and repeat settings, and filtering of the INBOX scope. It checks that an update
 * replaces the task's fields, that subtasks set through the repository are stored, and that
 * deletion works. It also checks that toggling completes a plain task but rolls a repeating one
 * forward, and that an unknown id is reported with a message.
 */
package com.evveza.itodo.data

import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.local.LocalRepositoryException
import com.evveza.itodo.data.model.Subtask
import com.evveza.itodo.data.model.TaskInput
import com.evveza.itodo.data.model.TaskScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalTasksTest : LocalModeTest() {

    @Test
    fun createUpdateListAndDeleteTasks() = runBlocking {
        val list = services.createTaskList("工作", "💼")
        val tag = services.createTag("紧急", 0xFFFF0000)
        // The due date carries an explicit +08:00 offset. Later asserts compare it as the same
        // string, so the stored text comes back verbatim.
        val due = "2026-12-20T09:00:00+08:00"
        val task = services.createTask(
            TaskInput("写周报", "本周进展", due, priority = 3, listId = list.id, tagIds = listOf(tag.id), reminderType = 1, repeat = 3),
        )
        // The created task comes back with its list name and tag objects already resolved.
        assertEquals(listOf("写周报", "本周进展", due, "工作", "紧急"), listOf(task.title, task.description, task.dueDate, task.listName, task.tags!!.single().name))
        assertEquals(listOf(3, 1, 3), listOf(task.priority, task.reminderType, task.repeat))
        val inboxTask = services.createTask(TaskInput("买牛奶"))

        // Unfiltered INBOX returns only the task without a list. With a listId or tagId, the same
        // scope returns that list's or that tag's tasks instead.
        assertEquals(listOf("买牛奶"), services.tasks(TaskScope.INBOX).map { it.title })
        assertEquals(listOf("写周报"), services.tasks(TaskScope.INBOX, listId = list.id).map { it.title })
        assertEquals(listOf("写周报"), services.tasks(TaskScope.INBOX, tagId = tag.id).map { it.title })

        // The update passes no tagIds, and the tags come back empty. The input therefore replaces
        // the task's fields rather than merging into them.
        val updated = services.updateTask(task.id, TaskInput("写月报", dueDate = due, priority = 1, listId = list.id, repeat = 3, repeatEndDate = "2027-01-31"))
        assertEquals(listOf("写月报", 1, "2027-01-31"), listOf(updated.title, updated.priority, updated.repeatEndDate))
        assertTrue(updated.tags.isNullOrEmpty())

        // Subtasks are written through LocalRepository directly, then read back through services
        // in their given order.
        local.updateTask(inboxTask.id, subtasks = listOf(Subtask("s1", "去超市"), Subtask("s2", "付款", done = true)))
        assertEquals(listOf("去超市", "付款"), services.tasks(TaskScope.INBOX).single().subtasks!!.map { it.title })

        services.deleteTask(task.id)
        // Once the task is deleted, the list filter is empty and only the inbox task stays active.
        assertTrue(services.tasks(TaskScope.INBOX, listId = list.id).isEmpty())
        assertEquals(listOf("买牛奶"), services.activeTasks().map { it.title })
    }

    @Test
    fun toggleCompletesPlainTaskAndRollsRepeatingOne() = runBlocking {
        val plain = services.createTask(TaskInput("交电费"))
        // Completing a plain task moves it into the COMPLETED scope. Toggling it again reopens it.
        val done = services.toggle(plain)
        assertTrue(done.isCompleted)
        assertEquals(listOf("交电费"), services.tasks(TaskScope.COMPLETED).map { it.title })
        assertFalse(services.toggle(done).isCompleted)

        val today = DateUtil.startOfToday()
        // The first due time is 07:00 today: the start of today plus 7 hours.
        val daily = services.createTask(TaskInput("跑步", dueDate = DateUtil.isoString(today + 7 * 3_600_000), repeat = 1))
        // Toggling a repeating task does not complete it. It moves the due date to the next day,
        // raises completedCount to 1, and leaves COMPLETED empty.
        val rolled = services.toggle(daily)
        assertFalse(rolled.isCompleted)
        assertEquals(DateUtil.dateKey(DateUtil.addDays(today, 1)), DateUtil.dateKeyOf(rolled.dueDate))
        assertEquals(1, rolled.completedCount)
        assertTrue(services.tasks(TaskScope.COMPLETED).isEmpty())

        // 最后一次出现完成后恢复未完成：到期日回到上一出现日
        val last = services.toggle(services.createTask(TaskInput("打卡", dueDate = DateUtil.isoString(today + 7 * 3_600_000), repeat = 1, repeatEndDate = DateUtil.dateKey(today))))
        assertTrue(last.isCompleted)
        // The comparison uses dateKeyOf, so only the calendar day of the restored due date is
        // checked, not its time.
        assertEquals(DateUtil.dateKey(DateUtil.addDays(today, -1)), DateUtil.dateKeyOf(services.toggle(last).dueDate))
    }

    @Test
    fun unknownTaskIsReported() {
        // Updating an id that was never created fails with a LocalRepositoryException carrying a
        // message.
        val e = assertThrows(LocalRepositoryException::class.java) {
            runBlocking { services.updateTask("missing", TaskInput("无")) }
        }
        assertEquals("任务不存在", e.message)
    }
}
