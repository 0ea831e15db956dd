package com.evveza.itodo.data.local

import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.Subtask
import com.evveza.itodo.data.model.Task
import java.util.UUID

class LocalRepository(
    private val db: LocalDatabase,
    private val outbox: SyncOutbox,
) {
    /** Returns the created task. */
    @Suppress("LongMethod")
    @Throws(LocalRepositoryException::class)
    suspend fun createTask(
        title: String,
        description: String?,
        listId: String?,
        dueDate: String?,
        priority: Int,
        tags: List<String>,
        reminderType: Int,
        repeatType: Int,
        repeatWeekdays: Int,
        isCompleted: Boolean,
        repeatEndDate: String?,
        subtasks: List<Subtask>,
        createdAt: String? = null,
    ): Task {
        val id = UUID.randomUUID().toString()
        val now = DateUtil.nowString()
        val tasks = db.taskDao()
        // Position is the row count taken before the insert, so the new task goes last: with 3
        // tasks already stored it gets position 3.
        val position = tasks.count().toLong()
        tasks.upsert(
            TaskRow(
                id = id,
                title = title,
                description = description,
                is_completed = isCompleted,
                // A task without a list goes to My Day
                is_my_day = listId == null,
                is_my_week = false,
                list_id = listId,
                due_date = dueDate,
                priority = priority,
                reminder_type = reminderType,
                repeat_type = repeatType,
                repeat_weekdays = repeatWeekdays,
                repeat_end_date = repeatEndDate,
                position = position,
                reminder_snoozed_until = 0,
                reminder_notified_at = 0,
                completed_at = if (isCompleted) now else null,
                created_at = createdAt ?: now,
                updated_at = now,
                deleted_at = null,
                subtasks = serializeSubtasks(subtasks),
            ),
        )
        resolveTagIds(tags, id)
        outbox.noteRow("Task", id)
        // Reads the task back so the result reflects what was stored, including tags.
        return getTask(id)
    }

    /**
     * Makes the task's tag links match the given list. Entries that match no tag by id or by name
     * are dropped silently, and a tag given both by id and by name is linked once.
     */
    private suspend fun resolveTagIds(
        tags: List<String>,
        taskId: String,
    ) {
        val existing = db.taskTagDao().forTask(taskId).map { it.tag_id }.toSet()
        // Each entry may be a tag id or a tag name
        val desired = tags.mapNotNull { db.tagDao().byId(it)?.id ?: db.tagDao().byName(it)?.id }.distinct()
        desired
            .filter { it !in existing }
            .forEach {
                db.taskTagDao().insert(TaskTagRow(taskId, it))
                outbox.noteTaskTag(taskId, it)
            }
        // Links not in the desired list are removed. Every insert or delete is also noted in the
        // outbox.
        existing
            .filter { it !in desired }
            .forEach {
                db.taskTagDao().delete(taskId, it)
                outbox.noteTaskTag(taskId, it)
            }
    }

}
