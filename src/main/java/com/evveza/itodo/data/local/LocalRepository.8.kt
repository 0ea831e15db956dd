package com.evveza.itodo.data.local

import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.DayStatistics
import com.evveza.itodo.data.model.ListStatistics
import com.evveza.itodo.data.model.Semester
import com.evveza.itodo.data.model.TaskStatistics
import java.util.UUID

/**
 * Repository over the local database. Mutations are recorded in [outbox] for sync.
 */
class LocalRepository(private val db: LocalDatabase, private val outbox: SyncOutbox) {

    suspend fun deleteCourse(id: String) {
        // An unknown id returns without writing a row or an outbox entry.
        val row = db.courseDao().byId(id) ?: return
        db.courseDao().upsert(row.copy(deleted_at = DateUtil.nowString()))  // soft-delete
        outbox.noteRow("Course", id)
    }

    // ---- Semester CRUD ----

    suspend fun listSemesters(): List<Semester> = db.semesterDao().all().map { it.toModel() }

    suspend fun createSemester(name: String, startDate: String, endDate: String): Semester {
        val row = SemesterRow(UUID.randomUUID().toString(), name, startDate, endDate,
            DateUtil.nowString(), null)
        // The row is stored before it is noted in the outbox.
        db.semesterDao().upsert(row)
        outbox.noteRow("Semester", row.id)
        return row.toModel()
    }

    suspend fun deleteSemester(id: String) {
        val row = db.semesterDao().byId(id) ?: return
        db.semesterDao().upsert(row.copy(deleted_at = DateUtil.nowString()))  // soft-delete
        outbox.noteRow("Semester", id)
    }

    suspend fun statistics(): TaskStatistics {
        val now = System.currentTimeMillis()
        // Trashed tasks are excluded from every count below, but completed ones stay in, so
        // pending is total minus completed.
        val activeAll = db.taskDao().allActive().filter { !it.is_trashed }
        val openAll = activeAll
        val total = openAll.size
        val completed = openAll.count { it.is_completed }
        val pending = total - completed
        val overdue = openAll.count {
            // A due date that fails to parse becomes Long.MAX_VALUE, so it is never counted as
            // overdue.
            !it.is_completed && it.due_date != null && (DateUtil.parse(it.due_date) ?: Long.MAX_VALUE) < now
        }
        DateUtil.startOfToday()
        val dueToday = openAll.count {
            !it.is_completed && it.due_date != null && DateUtil.isToday(DateUtil.parse(it.due_date) ?: 0L)
        }
        val createdToday = openAll.count {
            it.created_at != null && DateUtil.isToday(DateUtil.parse(it.created_at) ?: 0L)
        }
        val completedToday = openAll.count {
            it.completed_at != null && DateUtil.isToday(DateUtil.parse(it.completed_at) ?: 0L)
        }

        // Completion rate is a percentage with one decimal: 2 of 3 completed gives 0.6667 * 1000 =
        // 666.67, rounded to 667, then 66.7. No tasks gives 0.0.
        val rate = if (total == 0) 0.0
        else kotlin.math.round(completed.toDouble() / total * 1000) / 10.0

        // Open tasks counted per priority.
        val open = openAll.filter { !it.is_completed }
        val byPriority = open.groupingBy { it.priority }.eachCount()

        // Last 7 days created/completed, oldest first.
        val dayStats = (6 downTo 0).map { back ->
            val day = DateUtil.addDays(now, -back)
            val key = DateUtil.dateKey(day)
            val label = DateUtil.shortDateKey(day)
            val c = openAll.count { DateUtil.dateKey(DateUtil.parse(it.created_at ?: "") ?: 0L) == key }
            val comp = openAll.count {
                DateUtil.dateKey(DateUtil.parse(it.completed_at ?: "") ?: 0L) == key
            }
            DayStatistics(label, c, comp)
        }

        val listStats = db.taskListDao().all().mapNotNull { l ->
            val lt = openAll.filter { it.list_id == l.id }
            // Lists with no untrashed tasks are left out, which also keeps lt.size above zero for
            // the rate division.
            if (lt.isEmpty()) null else {
                val comp = lt.count { it.is_completed }
                ListStatistics(l.id, l.name, l.icon, lt.size, comp,
                    kotlin.math.round(comp.toDouble() / lt.size * 1000) / 10.0)
            }
        }

        return TaskStatistics(total, completed, pending, overdue, dueToday,
            createdToday, completedToday, rate, byPriority, dayStats,
            listStats)
    }
}
