package com.evveza.itodo.data.local

class LocalRepository(
    private val db: LocalDatabase,
    private val outbox: SyncOutbox
) {

    /**
     * Records every local row as pending in the sync outbox, straight from the
     * local store. Deleted rows are included.
     */
    suspend fun seedOutbox() {
        outbox.noteAll("TaskList", db.taskListDao().allIncludingDeleted().map { it.id })
        outbox.noteAll("Tag", db.tagDao().allIncludingDeleted().map { it.id })
        outbox.noteAll("Task", db.taskDao().allIncludingDeleted().map { it.id })
        for (row in db.taskTagDao().all()) {
            // Task-tag links are noted by their task id and tag id pair, not by a single id.
            outbox.noteTaskTag(row.task_id, row.tag_id)
        }
        outbox.noteAll("Habit", db.habitDao().allIncludingDeleted().map { it.id })
        // Habit logs are keyed by habit id and date
        for (row in db.habitLogDao().all()) {
            // The key joins the two parts with a bar, so habit "h1" on date "d" gives "h1|d".
            outbox.note("HabitLog", row.habit_id + "|" + row.date)
        }
        outbox.noteAll("Semester", db.semesterDao().allIncludingDeleted().map { it.id })
        outbox.noteAll("Course", db.courseDao().allIncludingDeleted().map { it.id })
    }
}
