package com.evveza.itodo.data.local

import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.Course
import com.evveza.itodo.data.model.Habit
import com.evveza.itodo.data.model.HabitLog
import com.evveza.itodo.data.model.Semester
import com.evveza.itodo.data.model.Subtask
import com.evveza.itodo.data.model.Tag
import com.evveza.itodo.data.model.Task
import com.evveza.itodo.data.model.TaskList
import kotlinx.serialization.json.Json

class LocalRepository(private val db: LocalDatabase) {


    /**
     * Unknown keys in stored subtask JSON are ignored so the decode does not fail on them.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val outbox = SyncOutbox(db.outboxDao())

    private fun TaskRow.toModel(tags: List<Tag>? = null, listName: String? = null): Task = Task(
        id = id, title = title, description = description,
        isCompleted = is_completed, isInbox = is_inbox, isTrashed = is_trashed,
        listId = list_id, dueDate = due_date, reminderType = reminder_type,
        priority = priority, repeat = repeat, repeatWeekdays = repeat_weekdays,
        repeatEndDate = repeat_end_date, position = position,
        recurCount = recur_count, completedCount = completed_count,
        completedAt = completed_at, createdAt = created_at, updatedAt = updated_at,
        listName = listName, tags = tags,
        subtasks = subtasks?.let { runCatching { json.decodeFromString<List<Subtask>>(it) }.getOrNull() }
    )

    private fun TaskListRow.toModel() = TaskList(id, name, icon, color, position)
    private fun TagRow.toModel(taskCount: Int? = null) = Tag(id, name, color, taskCount)
    private fun HabitRow.toModel(logs: List<HabitLogRow>? = null): Habit {
        val today = DateUtil.dateKey(System.currentTimeMillis())
        return Habit(
            id, name, frequency, target_days, habit_type, note, color, icon, position,
            reminder_type, reminder_time, weekdays,
            doneToday = logs?.any { it.date == today },
            streak = logs?.let { computeStreak(it) },
            weekCount = logs?.let { computeWeekCount(it) },
            weekLogs = logs?.let { computeWeekLogs(it) },
            monthly = logs?.let { computeMonthly(it) }
        )
    }
    private fun HabitLogRow.toModel() = HabitLog(date, true, completed_at)
    private fun CourseRow.toModel() = Course(id, name, day_of_week, start_time, end_time, location, teacher, color, semester_id)
    private fun SemesterRow.toModel() = Semester(id, name, start_date, end_date)

    private fun computeStreak(logs: List<HabitLogRow>): Int {
        val dates = logs.filter { it.deleted_at == null }.map { it.date }.toSet()
        // When today has no log, counting starts from yesterday, so an unfinished today does not
        // reset the streak. With logs for yesterday and the day before but not today, the streak
        // is 2.
        var cal = DateUtil.startOfToday()
        // 若今天未完成，从昨天开始算
        if (!dates.contains(DateUtil.dateKey(cal))) {
            cal = DateUtil.addDays(cal, -1)
        }
        var streak = 0
        while (dates.contains(DateUtil.dateKey(cal))) {
            streak++
            cal = DateUtil.addDays(cal, -1)
        }
        return streak
    }

    private fun computeWeekCount(logs: List<HabitLogRow>): Int {
        // Log dates that fail to parse fall back to time 0, so they never count toward the last
        // seven days.
        val start = DateUtil.addDays(System.currentTimeMillis(), -6)
        return logs.count { l ->
            l.deleted_at == null &&
                (DateUtil.parseDate(l.date)?.time ?: 0) >= start
        }
    }

    private fun computeWeekLogs(logs: List<HabitLogRow>): List<String> {
        val start = DateUtil.addDays(System.currentTimeMillis(), -6)
        return logs.filter { l ->
            l.deleted_at == null &&
                (DateUtil.parseDate(l.date)?.time ?: 0) >= start
        }.map { it.date }.sorted()
    }

    /**
     * Only logged dates appear, all mapped to true. Duplicate dates collapse into one entry.
     */
    private fun computeMonthly(logs: List<HabitLogRow>): Map<String, Boolean> = logs
        .filter { it.deleted_at == null }
        .associate { it.date to true }

    suspend fun outbox(): SyncOutbox = outbox

    private suspend fun attachTags(tasks: List<Task>): List<Task> {
        val taskTags = db.taskTagDao().all()
        val tagMap = db.tagDao().all().associateBy { it.id }
        val byTask = taskTags.groupBy { it.task_id }
        return tasks.map { t ->
            val tags = byTask[t.id]?.mapNotNull { tagMap[it.tag_id] }?.map { it.toModel() }.orEmpty()
            // Tasks with no tag links keep their incoming tags value instead of getting an empty
            // list.
            if (tags.isEmpty()) t else t.copy(tags = tags)
        }
    }

    private suspend fun listNames(): Map<String, String> =
        db.taskListDao().all().associate { it.id to it.name }


}
