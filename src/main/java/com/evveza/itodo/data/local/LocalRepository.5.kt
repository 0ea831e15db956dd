package com.evveza.itodo.data.local

import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.Tag
import com.evveza.itodo.data.model.TaskList
import java.util.UUID

class LocalRepository(private val db: LocalDatabase, private val outbox: SyncOutbox) {

    // ---- 清单 ----
    suspend fun createTaskList(name: String, icon: String?, color: Long?): TaskList {
        val id = UUID.randomUUID().toString()
        val now = DateUtil.nowString()
        // The current row count becomes the new list's order, so it lands last: with 3 lists it
        // gets 3.
        val count = db.taskListDao().count().toLong()
        db.taskListDao().upsert(TaskListRow(id, name, icon, color, count, now, null))
        outbox.noteRow("TaskList", id)
        // The count is read again after the insert, so subtracting one yields the same order (4 -
        // 1 = 3).
        return db.taskListDao().count().let { TaskList(id, name, icon, color, it - 1L) }
    }

    suspend fun deleteTaskList(id: String) {
        val row = db.taskListDao().byId(id) ?: return
        val now = DateUtil.nowString()
        // Soft delete: the row stays, stamped with deletedAt, and is queued for sync.
        db.taskListDao().upsert(row.copy(deletedAt = now, updatedAt = now))
        outbox.noteRow("TaskList", id)
        // 级联标记该清单下的任务删除
        db.taskDao().byList(id).forEach {
            // Each task is also detached from the list and queued individually.
            db.taskDao().upsert(it.copy(deleted = true, listId = null, updatedAt = now))
            outbox.noteRow("Task", it.id)
        }
    }

    // ---- 标签 ----
    suspend fun listTags(withTaskCount: Boolean = false): List<Tag> {
        val rows = db.tagDao().all().sortedBy { it.name }
        if (!withTaskCount) return rows.map { it.toModel() }
        // Tags without link rows get a count of 0.
        val counts = db.taskTagDao().all().groupBy { it.tag_id }.mapValues { it.value.size }
        return rows.map { it.toModel(counts[it.id] ?: 0) }
    }

    suspend fun createTag(name: String, color: Long?): Tag {
        if (db.tagDao().byName(name) != null) throw LocalRepositoryException.duplicated("标签")
        val id = UUID.randomUUID().toString()
        val now = DateUtil.nowString()
        db.tagDao().upsert(TagRow(id, name, color, now, null))
        outbox.noteRow("Tag", id)
        return Tag(id, name, color)
    }

}
