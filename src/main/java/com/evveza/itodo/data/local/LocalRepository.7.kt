package com.evveza.itodo.data.local

import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.Course
import com.evveza.itodo.data.model.Habit
import java.util.UUID

class LocalRepository(
    private val db: LocalDatabase,
    private val outbox: SyncOutbox
) {

    suspend fun deleteHabit(id: String) {
        // A missing habit is silently ignored. The row is kept with deletedAt set so the deletion
        // can still be queued for sync.
        val row = db.habitDao().byId(id) ?: return
        val now = DateUtil.nowString()
        db.habitDao().upsert(row.copy(updatedAt = now, deletedAt = now))
        outbox.noteRow("Habit", id)
    }

    suspend fun toggleHabit(id: String): Habit {
        toggleLog(id, DateUtil.dateKey(System.currentTimeMillis()))
        return getHabit(id).habit
    }

    /** 补卡 —— 可补任意已过去的日期（含今天）。 */
    suspend fun catchUpHabit(id: String, date: String): Habit {
        // Only the first 10 characters become the log key, so any trailing text after them is
        // dropped.
        val k = date.take(10)
        val day = DateUtil.parse(k) ?: throw LocalRepositoryException("日期格式无效")
        // Compared against the start of today, so today itself is allowed and any later day is
        // rejected.
        if (day > DateUtil.startOfToday()) throw LocalRepositoryException("不能为未来日期打卡")
        toggleLog(id, k)
        return getHabit(id).habit
    }

    /**
     * 翻转某天的打卡：存在则标记软删，不存在则插入新行。
     */
    private suspend fun toggleLog(habitId: String, date: String) {
        val existing = db.habitLogDao().find(habitId, date)
        val now = DateUtil.nowString()
        // An existing log is soft-deleted rather than removed, so the outbox entry below can still
        // carry the change.
        if (existing != null) {
            db.habitLogDao().upsert(existing.copy(updatedAt = now, deletedAt = now))
        } else {
            db.habitLogDao().upsert(
                HabitLogRow(
                    habitId,
                    date,
                    now,
                    now,
                    null,
                )
            )
        }
        // Log rows are keyed by habit id and date, joined with "|" to form the sync key.
        outbox.note("HabitLog", "$habitId|$date")
    }

    // ─────────────────────────────────────────────────────────────────────
    // 课程（Course）
    // ─────────────────────────────────────────────────────────────────────

    suspend fun listCourses(semesterId: String?): List<Course> =
        (if (semesterId != null) db.courseDao().bySemester(semesterId) else db.courseDao().all())
            .map { it.toModel() }

    suspend fun createCourse(
        name: String, dayOfWeek: Int, startTime: String, endTime: String,
        location: String, teacher: String, color: String, semesterId: String?
    ): Course {
        val id = UUID.randomUUID().toString()
        val now = DateUtil.nowString()
        val row = CourseRow(
            id, name, semesterId, dayOfWeek,
            startTime, endTime, location,
            teacher, color, null, 0,
            0, now, null,
        )
        db.courseDao().upsert(row)
        outbox.noteRow("Course", id)
        return row.toModel()
    }

    suspend fun updateCourse(
        id: String, name: String, dayOfWeek: Int, startTime: String, endTime: String,
        location: String, teacher: String, color: String, semesterId: String?
    ): Course {
        // Unlike deleteHabit, a missing row here is an error.
        val row = db.courseDao().byId(id) ?: throw LocalRepositoryException.notFound("课程")
        val updated = row.copy(
            name = name, semesterId = semesterId, dayOfWeek = dayOfWeek,
            startTime = startTime, endTime = endTime, location = location,
            teacher = teacher, color = color, updatedAt = DateUtil.nowString(),
        )
        db.courseDao().upsert(updated)
        outbox.noteRow("Course", id)
        return updated.toModel()
    }

}
