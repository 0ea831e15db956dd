package com.evveza.itodo.data.local

class LocalRepository(
    private val db: LocalDatabase,
    private val outbox: SyncOutbox,
) {
    suspend fun clearAllForImport() {
        // Delete every row, including tombstones, then clear the sync outbox.
        db.taskDao().allIncludingDeleted().forEach { db.taskDao().hardDelete(it.id) }
        db.taskListDao().allIncludingDeleted().forEach { db.taskListDao().hardDelete(it.id) }
        db.tagDao().allIncludingDeleted().forEach { db.tagDao().hardDelete(it.id) }
        db.taskTagDao().deleteForTask("")
        db.habitDao().allIncludingDeleted().forEach { db.habitDao().hardDelete(it.id) }
        // Habit logs have no single id here; each one is removed by its habit_id and date pair.
        db.habitLogDao().all().forEach { db.habitLogDao().hardDelete(it.habit_id, it.date) }
        db.courseDao().allIncludingDeleted().forEach { db.courseDao().hardDelete(it.id) }
        db.semesterDao().allIncludingDeleted().forEach { db.semesterDao().hardDelete(it.id) }
        // Cleared after the deletes, so no pending sync entry outlives the rows it refers to.
        outbox.clear()
    }
}
