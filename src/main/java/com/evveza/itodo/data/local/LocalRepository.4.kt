package com.evveza.itodo.data.local

import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.core.LocalRecurrence
import com.evveza.itodo.data.model.Subtask
import com.evveza.itodo.data.model.Task
import com.evveza.itodo.data.model.TaskList

class LocalRepository(
    private val db: LocalDatabase,
    private val outbox: SyncOutbox,
) {
    /**
     * A null argument leaves that field unchanged, and updated_at is always refreshed. An unknown
     * id throws.
     */
    suspend fun updateTask(
        id: String,
        title: String?,
        description: String?,
        isCompleted: Boolean?,
        listId: String?,
        dueDate: String?,
        priority: Int?,
        tags: List<String>?,
        reminderType: Int?,
        repeatType: Int?,
        repeatWeekdays: Int?,
        repeatEndDate: String?,
        subtasks: List<Subtask>?,
    ): Task {
        val old = db.taskDao().byId(id) ?: throw LocalRepositoryException.notFound("任务")
        val now = DateUtil.nowString()
        var row = old.copy(updated_at = now)
        if (title != null) row = row.copy(title = title)
        if (description != null) row = row.copy(description = description)
        if (isCompleted != null) {
            // Completing sets completed_at only when it is still null, so completing again keeps
            // the first time. Passing false leaves completed_at as it was.
            row = row.copy(
                is_completed = isCompleted,
                completed_at = if (isCompleted && row.completed_at == null) now else row.completed_at,
            )
        }
        // An empty listId is ignored like null. A non-empty one also takes the task out of the
        // inbox.
        if (!listId.isNullOrEmpty()) row = row.copy(is_inbox = false, list_id = listId)
        if (dueDate != null) row = row.copy(due_date = dueDate)
        if (priority != null) row = row.copy(priority = priority)
        if (reminderType != null) row = row.copy(reminder_type = reminderType)
        if (repeatType != null) row = row.copy(repeat = repeatType)
        if (repeatWeekdays != null) row = row.copy(repeat_weekdays = repeatWeekdays)
        if (repeatEndDate != null) row = row.copy(repeat_end_date = repeatEndDate)
        if (subtasks != null) row = row.copy(subtasks_json = serializeSubtasks(subtasks))
        db.taskDao().upsert(row)
        // Tags are applied after the row is written, and whenever a list is given, even an empty
        // one.
        if (tags != null) resolveTagIds(tags, id)
        outbox.noteRow("Task", id)
        return getTask(id)
    }

    suspend fun toggleTask(id: String): Task {
        val old = db.taskDao().byId(id) ?: throw LocalRepositoryException.notFound("任务")
        val now = DateUtil.nowString()
        var row = old.copy(updated_at = now)
        if (old.is_completed) {
            // 恢复未完成：重复任务回到上一出现日
            if (old.repeat != 0) {
                val prev = LocalRecurrence.previousOccurrence(old.repeat, old.repeat_weekdays, old.due_date)
                if (prev != null) row = row.copy(due_date = DateUtil.isoString(prev))
            }
            // Uncompleting always clears completed_at, even when the due date cannot be moved
            // back.
            row = row.copy(is_completed = false, completed_at = null)
            db.taskDao().upsert(row)
        } else if (old.repeat != 0 && old.due_date != null) {
            val next = LocalRecurrence.nextOccurrence(
                old.repeat, old.repeat_weekdays, old.due_date, old.repeat_end_date,
            )
            if (next != null) {
                // A repeating task with a next occurrence stays open. Its due_date moves on and
                // both counters rise, with null counted as 0 (null becomes 1).
                row = row.copy(
                    due_date = DateUtil.isoString(next),
                    recur_count = (old.recur_count ?: 0) + 1,
                    completed_count = (old.completed_count ?: 0) + 1,
                )
                db.taskDao().upsert(row)
                outbox.noteRow("Task", id)
                return getTask(id)
            }
            // 没有下一次出现：整条任务完成
            row = row.copy(is_completed = true, completed_at = now)
            db.taskDao().upsert(row)
        } else {
            row = row.copy(is_completed = true, completed_at = now)
            db.taskDao().upsert(row)
        }
        outbox.noteRow("Task", id)
        return getTask(id)
    }

    suspend fun deleteTask(id: String) {
        // An unknown id is ignored. The row is kept with deleted_at set rather than removed.
        val old = db.taskDao().byId(id) ?: return
        val now = DateUtil.nowString()
        db.taskDao().upsert(
            old.copy(deleted_at = now, updated_at = now),
        )
        outbox.noteRow("Task", id)
    }

    suspend fun listTaskLists(): List<TaskList> = db.taskListDao().all().map { it.toModel() }
}
