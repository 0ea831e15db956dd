/*
 * Stores the app's tasks, lists, tags, habits with their day logs, courses and semesters in the
 * local database. It turns rows into models on read and derives habit figures and task statistics
 * from the stored rows. Each create, update, toggle and delete writes its rows and then notes
 * their keys in the one shared SyncOutbox. Tasks, lists, tags, habits, courses and semesters are
 * soft-deleted by stamping deleted_at, while task-tag links are removed outright.
 * clearAllForImport wipes every table and the outbox; seedOutbox queues every stored row again,
 * tombstones included.
 */
package com.evveza.itodo.data.local

import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.core.LocalRecurrence
import com.evveza.itodo.core.TaskSort
import com.evveza.itodo.data.model.Course
import com.evveza.itodo.data.model.DayStatistics
import com.evveza.itodo.data.model.Habit
import com.evveza.itodo.data.model.HabitDetail
import com.evveza.itodo.data.model.HabitInput
import com.evveza.itodo.data.model.HabitLog
import com.evveza.itodo.data.model.ListStatistics
import com.evveza.itodo.data.model.Semester
import com.evveza.itodo.data.model.Subtask
import com.evveza.itodo.data.model.Tag
import com.evveza.itodo.data.model.Task
import com.evveza.itodo.data.model.TaskList
import com.evveza.itodo.data.model.TaskStatistics
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.util.UUID
import kotlin.math.round

/**
 * Repository over the local database. Mutations are recorded in [outbox] for sync.
 */
class LocalRepository(private val db: LocalDatabase) {


    /**
     * With ignoreUnknownKeys, subtask JSON that carries extra fields still decodes instead of
     * throwing.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * A single outbox instance is shared by every mutating method below and is also what outbox()
     * returns.
     */
    private val outbox = SyncOutbox(db.outboxDao())

    /**
     * The subtasks column holds JSON text. If decoding fails, subtasks becomes null rather than
     * throwing, so one malformed row cannot break a whole listing. tags and listName default to
     * null and are filled in by the callers.
     */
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
    /**
     * taskCount stays null unless listTags is asked for counts.
     */
    private fun TagRow.toModel(taskCount: Int? = null) = Tag(id, name, color, taskCount)
    /**
     * The derived fields are only computed when logs are passed. With null logs, doneToday, streak
     * and the rest are null. With an empty list they become false, 0 and empty.
     */
    private fun HabitRow.toModel(logs: List<HabitLogRow>? = null): Habit {
        val today = DateUtil.dateKey(System.currentTimeMillis())
        // Soft-deleted logs never count as done; the date key for today is taken from the clock on
        // every call.
        return Habit(
            id, name, frequency, target_days, habit_type, note, color, icon, position,
            reminder_type, reminder_time, weekdays,
            doneToday = logs?.any { it.deleted_at == null && it.date == today },
            streak = logs?.let { computeStreak(it) },
            thisWeekCount = logs?.let { computeWeekCount(it) },
            weekLogs = logs?.let { computeWeekLogs(it) },
            monthlyData = logs?.let { computeMonthly(it) }
        )
    }
    private fun HabitLogRow.toModel() = HabitLog(date, true, completed_at)
    private fun CourseRow.toModel() = Course(id, name, day_of_week, start_time, end_time, location, teacher, color, semester_id)
    private fun SemesterRow.toModel() = Semester(id, name, start_date, end_date)

    /**
     * Counts consecutive logged days walking back from today. Example: logs for today, yesterday
     * and three days ago give 2. With no log today but logs yesterday and the day before, the
     * result is also 2, so an unfinished today does not break the streak.
     */
    private fun computeStreak(logs: List<HabitLogRow>): Int {
        // Soft-deleted logs are dropped, and the set collapses duplicate dates.
        val dates = logs.filter { it.deleted_at == null }.map { it.date }.toSet()
        var day = DateUtil.startOfToday()
        // 若今天未完成，从昨天开始算
        if (!dates.contains(DateUtil.dateKey(day))) {
            day = DateUtil.addDays(day, -1)
        }
        var streak = 0
        // The walk stops at the first day with no log.
        while (dates.contains(DateUtil.dateKey(day))) {
            streak++
            day = DateUtil.addDays(day, -1)
        }
        return streak
    }

    /**
     * The window is today plus the six days before it, measured from the start of today. A date
     * that fails to parse becomes 0 and falls outside the window. Rows are counted, not distinct
     * dates.
     */
    private fun computeWeekCount(logs: List<HabitLogRow>): Int {
        val start = DateUtil.addDays(DateUtil.startOfToday(), -6)
        return logs.count { l ->
            l.deleted_at == null &&
                (DateUtil.parseDate(l.date)?.time ?: 0) >= start
        }
    }

    /**
     * Uses the same seven-day window as computeWeekCount but returns the matching date keys,
     * sorted as strings.
     */
    private fun computeWeekLogs(logs: List<HabitLogRow>): List<String> {
        val start = DateUtil.addDays(DateUtil.startOfToday(), -6)
        return logs.filter { l ->
            l.deleted_at == null &&
                (DateUtil.parseDate(l.date)?.time ?: 0) >= start
        }.map { it.date }.sorted()
    }

    /**
     * Maps each non-deleted log date to true over whatever logs are passed in. Days without a log
     * are absent rather than false.
     */
    private fun computeMonthly(logs: List<HabitLogRow>): Map<String, Boolean> = logs
        .filter { it.deleted_at == null }
        .associate { it.date to true }

    /**
     * Exposes the same outbox instance the mutations write to.
     */
    suspend fun outbox(): SyncOutbox = outbox

    /**
     * Loads all links and all tags once and joins them in memory, instead of querying per task.
     * Links whose tag is not in the tag table are dropped.
     */
    private suspend fun attachTags(tasks: List<Task>): List<Task> {
        val taskTags = db.taskTagDao().all()
        val tagMap = db.tagDao().all().associateBy { it.id }
        val byTask = taskTags.groupBy { it.task_id }
        return tasks.map { t ->
            val tags = byTask[t.id]?.mapNotNull { tagMap[it.tag_id] }?.map { it.toModel() }.orEmpty()
            // A task with no resolved tags is returned unchanged, so its tags stay null from
            // toModel.
            if (tags.isEmpty()) t else t.copy(tags = tags)
        }
    }

    /**
     * Maps list id to name. Used to fill Task.listName; ids with no entry give null.
     */
    private suspend fun listNames(): Map<String, String> =
        db.taskListDao().all().associate { it.id to it.name }

    // ── Tasks ──
    suspend fun listTasks(view: String? = null, listId: String? = null, tagId: String? = null): List<Task> {
        // Filters are checked in order: listId wins over tagId, and tagId wins over view. "inbox"
        // and "completed" pick their own queries, and any other view, including null, returns all
        // active tasks.
        val base: List<Task> = when {
            listId != null -> db.taskDao().byList(listId).map { it.toModel() }
            tagId != null -> {
                // The tag filter runs in memory against allActive, so links that point at deleted
                // tasks drop out.
                val ids = db.taskTagDao().forTag(tagId).map { it.task_id }.toSet()
                db.taskDao().allActive().filter { it.id in ids }.map { it.toModel() }
            }
            view == "inbox" -> db.taskDao().inbox().map { it.toModel() }
            view == "completed" -> db.taskDao().completed().map { it.toModel() }
            else -> db.taskDao().allActive().map { it.toModel() }
        }
        val listNames = listNames()
        // Due and creation dates are parsed to timestamps for TaskSort; missing values pass as
        // null.
        val sorted = base.sortedWith { a, b ->
            TaskSort.compareTasks(
                a, b,
                isCompleted = { it.isCompleted },
                position = { it.position },
                priority = { it.priority },
                due = { it.dueDate?.let(DateUtil::parse) },
                createdAt = { it.createdAt?.let(DateUtil::parse) },
            )
        }
        // Tags are attached after sorting, which keeps the sorted order. A listId with no matching
        // list gives a null listName.
        return attachTags(sorted).map { task ->
            task.copy(listName = task.listId?.let { listNames[it] })
        }
    }

    /**
     * Throws when the id is unknown. Tag ids whose tag row is missing are skipped. An empty tag
     * list becomes null, matching what attachTags leaves on untagged tasks.
     */
    suspend fun getTask(id: String): Task {
        val row = db.taskDao().byId(id) ?: throw LocalRepositoryException.notFound("任务")
        val tagIds = db.taskTagDao().forTask(id).map { it.tag_id }
        val tags = tagIds.mapNotNull { db.tagDao().byId(it) }.map { it.toModel() }
        val names = listNames()
        return row.toModel(tags = tags.ifEmpty { null }, listName = row.list_id?.let { names[it] })
    }

    /**
     * A null list stays null; an empty list is encoded as a JSON array with no elements.
     */
    private fun serializeSubtasks(subtasks: List<Subtask>?): String? =
        subtasks?.let { json.encodeToString(ListSerializer(Subtask.serializer()), it) }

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
        subtasks: List<Subtask> = emptyList(),
        createdAt: String? = null,
    ): Task {
        val id = UUID.randomUUID().toString()
        val now = DateUtil.nowString()
        val taskDao = db.taskDao()
        // position is the task count before the insert, so with 3 tasks counted the new task gets
        // 3.
        val position = taskDao.count().toLong()
        taskDao.upsert(
            TaskRow(
                id = id,
                title = title,
                description = description,
                is_completed = isCompleted,
                // A task without a list goes to the inbox
                is_inbox = listId == null,
                is_trashed = false,
                list_id = listId,
                due_date = dueDate,
                priority = priority,
                reminder_type = reminderType,
                repeat = repeatType,
                repeat_weekdays = repeatWeekdays,
                repeat_end_date = repeatEndDate,
                position = position,
                recur_count = 0,
                completed_count = 0,
                completed_at = if (isCompleted) now else null,
                created_at = createdAt ?: now,
                updated_at = now,
                deleted_at = null,
                subtasks = serializeSubtasks(subtasks),
            ),
        )
        // Links are written after the task row exists. The result is read back through getTask, so
        // it carries tags and the list name.
        resolveTagIds(tags, id)
        outbox.noteRow("Task", id)
        return getTask(id)
    }

    /**
     * Makes the task's links match the given entries: missing links are inserted, extra ones are
     * deleted, and each change is noted in the outbox. Entries that match neither a tag id nor a
     * tag name are silently dropped. An empty list removes every link.
     */
    private suspend fun resolveTagIds(
        tags: List<String>,
        taskId: String,
    ) {
        val existing = db.taskTagDao().forTask(taskId).map { it.tag_id }.toSet()
        // Each entry may be a tag id or a tag name
        val desired = tags.mapNotNull { db.tagDao().byId(it)?.id ?: db.tagDao().byName(it)?.id }.distinct()
        // Example: existing links {a, b}, entries ["b", "Work"], and Work has id c. Then c is
        // inserted and a is deleted, while b is left alone.
        desired
            .filter { it !in existing }
            .forEach {
                db.taskTagDao().insert(TaskTagRow(taskId, it))
                outbox.noteTaskTag(taskId, it)
            }
        existing
            .filter { it !in desired }
            .forEach {
                db.taskTagDao().delete(taskId, it)
                outbox.noteTaskTag(taskId, it)
            }
    }

    /**
     * A null argument means "leave unchanged", so no field can be set back to null through this
     * method. A null or empty listId also leaves the list alone. Setting a list clears the inbox
     * flag, and this method never sets it again.
     */
    suspend fun updateTask(
        id: String,
        title: String? = null,
        description: String? = null,
        isCompleted: Boolean? = null,
        listId: String? = null,
        dueDate: String? = null,
        priority: Int? = null,
        tagIds: List<String>? = null,
        reminderType: Int? = null,
        repeat: Int? = null,
        repeatWeekdays: Int? = null,
        repeatEndDate: String? = null,
        subtasks: List<Subtask>? = null,
    ): Task {
        val old = db.taskDao().byId(id) ?: throw LocalRepositoryException.notFound("任务")
        val now = DateUtil.nowString()
        // updated_at is stamped even when every argument is null.
        var row = old.copy(updated_at = now)
        if (title != null) row = row.copy(title = title)
        if (description != null) row = row.copy(description = description)
        // completed_at keeps the time of the first completion. Passing false clears is_completed
        // but leaves the old completed_at in place.
        if (isCompleted != null) {
            row = row.copy(
                is_completed = isCompleted,
                completed_at = if (isCompleted && row.completed_at == null) now else row.completed_at,
            )
        }
        if (!listId.isNullOrEmpty()) row = row.copy(is_inbox = false, list_id = listId)
        if (dueDate != null) row = row.copy(due_date = dueDate)
        if (priority != null) row = row.copy(priority = priority)
        if (reminderType != null) row = row.copy(reminder_type = reminderType)
        if (repeat != null) row = row.copy(repeat = repeat)
        if (repeatWeekdays != null) row = row.copy(repeat_weekdays = repeatWeekdays)
        if (repeatEndDate != null) row = row.copy(repeat_end_date = repeatEndDate)
        if (subtasks != null) row = row.copy(subtasks = serializeSubtasks(subtasks))
        db.taskDao().upsert(row)
        // Links are touched only when tagIds is non-null; an empty list removes all of them.
        if (tagIds != null) resolveTagIds(tagIds, id)
        outbox.noteRow("Task", id)
        return getTask(id)
    }

    /**
     * Follows one of three paths. A completed task is reopened, and a repeating one has its due
     * date moved back one occurrence. An open repeating task with a due date moves forward to its
     * next occurrence and stays open. Any other task is simply marked complete.
     */
    suspend fun toggleTask(id: String): Task {
        val old = db.taskDao().byId(id) ?: throw LocalRepositoryException.notFound("任务")
        val now = DateUtil.nowString()
        var row = old.copy(updated_at = now)
        if (old.is_completed) {
            // 恢复未完成：重复任务回到上一出现日
            if (old.repeat != 0) {
                // When no previous occurrence is returned, the due date is left as it is.
                val prev = LocalRecurrence.previousOccurrence(old.repeat, old.repeat_weekdays, old.due_date)
                if (prev != null) row = row.copy(due_date = DateUtil.isoString(prev))
            }
            row = row.copy(is_completed = false, completed_at = null)
            db.taskDao().upsert(row)
        } else if (old.repeat != 0 && old.due_date != null) {
            val next = LocalRecurrence.nextOccurrence(
                old.repeat, old.repeat_weekdays, old.due_date, old.repeat_end_date,
            )
            // Null counters count as 0. Example: recur_count null and completed_count 4 become 1
            // and 5.
            if (next != null) {
                row = row.copy(
                    due_date = DateUtil.isoString(next),
                    recur_count = (old.recur_count ?: 0) + 1,
                    completed_count = (old.completed_count ?: 0) + 1,
                )
                db.taskDao().upsert(row)
                outbox.noteRow("Task", id)
                // This early return skips the generic upsert and note at the end, because this
                // path has already done both.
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

    /**
     * An unknown id is ignored. The row is soft-deleted, and its tag links are left in place.
     */
    suspend fun deleteTask(id: String) {
        val old = db.taskDao().byId(id) ?: return
        val now = DateUtil.nowString()
        db.taskDao().upsert(
            old.copy(deleted_at = now, updated_at = now),
        )
        outbox.noteRow("Task", id)
    }

    /**
     * Each list's task count comes from a separate byList query.
     */
    suspend fun listTaskLists(): List<TaskList> =
        db.taskListDao().all().map { it.toModel().copy(tasksCount = db.taskDao().byList(it.id).size) }

    // ---- 清单 ----
    suspend fun createTaskList(name: String, icon: String?, color: Long?): TaskList {
        // The stored position is the list count before the insert. The returned position is the
        // count after the insert minus 1, which gives the same number when exactly one row was
        // added.
        val id = UUID.randomUUID().toString()
        val now = DateUtil.nowString()
        val count = db.taskListDao().count().toLong()
        db.taskListDao().upsert(TaskListRow(id, name, icon, color, count, now, null))
        outbox.noteRow("TaskList", id)
        return db.taskListDao().count().let { TaskList(id, name, icon, color, it - 1L) }
    }

    suspend fun deleteTaskList(id: String) {
        val row = db.taskListDao().byId(id) ?: return
        val now = DateUtil.nowString()
        // Soft delete: the row stays, stamped with deleted_at, and is queued for sync.
        db.taskListDao().upsert(row.copy(deleted_at = now, updated_at = now))
        outbox.noteRow("TaskList", id)
        // 级联标记该清单下的任务删除
        db.taskDao().allActive().filter { it.list_id == id }.forEach {
            // Each task is detached from the list as well as stamped deleted, and each one is
            // queued for sync. Only tasks that allActive returns are cascaded.
            db.taskDao().upsert(it.copy(deleted_at = now, list_id = null, updated_at = now))
            outbox.noteRow("Task", it.id)
        }
    }

    // ---- 标签 ----
    suspend fun listTags(withTaskCount: Boolean = false): List<Tag> {
        // Tags are sorted by name before counting.
        val rows = db.tagDao().all().sortedBy { it.name }
        if (!withTaskCount) return rows.map { it.toModel() }
        // Only links to tasks not deleted count; tags without such links get 0.
        val live = db.taskDao().allActive().map { it.id }.toSet()
        // Example: links (t1, x), (t2, x), (t3, x) where t3 is deleted give x a count of 2.
        val counts = db.taskTagDao().all().filter { it.task_id in live }.groupBy { it.tag_id }.mapValues { it.value.size }
        return rows.map { it.toModel(counts[it.id] ?: 0) }
    }

    /**
     * A tag whose name byName already finds is rejected before anything is written. The returned
     * tag carries no count.
     */
    suspend fun createTag(name: String, color: Long?): Tag {
        if (db.tagDao().byName(name) != null) throw LocalRepositoryException.duplicated("标签")
        val id = UUID.randomUUID().toString()
        val now = DateUtil.nowString()
        db.tagDao().upsert(TagRow(id, name, color, now, null))
        outbox.noteRow("Tag", id)
        return Tag(id, name, color)
    }

    // 删除标签：同时把它和所有任务的关联一起取消
    suspend fun deleteTag(id: String) {
        // An unknown id is ignored. The tag row is soft-deleted, but its links are deleted
        // outright and each removal is queued.
        val row = db.tagDao().byId(id) ?: return
        val now = DateUtil.nowString()
        db.tagDao().upsert(row.copy(deleted_at = now, updated_at = now))
        outbox.noteRow("Tag", id)
        db.taskTagDao().forTag(id).forEach {
            db.taskTagDao().delete(it.task_id, it.tag_id)
            outbox.noteTaskTag(it.task_id, it.tag_id)
        }
    }

    // ===== 习惯 =====

    suspend fun listHabits(): List<Habit> {
        // Each habit loads its own full log history, so streak and week figures use every log
        // returned.
        return db.habitDao().all().map { it.toModel(db.habitLogDao().forHabit(it.id)) }
    }

    // 一个习惯的详情：基本信息 + 最近 30 条记录 + 按月的每日完成情况
    @Throws(LocalRepositoryException::class)
    suspend fun getHabit(id: String): HabitDetail {
        val row = db.habitDao().byId(id) ?: throw LocalRepositoryException.notFound("习惯")
        // Only the first 30 rows in the order forHabit returns them are kept. The streak, week
        // figures and monthly map in the result are computed from those 30 rows alone.
        val logs = db.habitLogDao().forHabit(id).take(30)
        val habit = row.toModel(logs)
        val recent = logs.map { it.toModel() }
        val monthly = computeMonthly(logs)
        return HabitDetail(habit, recent, monthly)
    }

    suspend fun createHabit(input: HabitInput): Habit {
        val id = UUID.randomUUID().toString()
        val now = DateUtil.nowString()
        // A blank colour is stored as null and a blank icon falls back to the default.
        val color = if (input.color.isBlank()) null else input.color
        val icon = input.icon.ifBlank { "🌱" }
        // position is the current habit count, so a new habit sorts last. With 3 habits, it gets
        // 3.
        val row = HabitRow(
            id = id,
            name = input.name,
            frequency = input.frequency,
            target_days = input.targetDays,
            habit_type = input.habitType,
            weekdays = input.weekdays,
            note = input.note,
            color = color, icon = icon,
            position = db.habitDao().count().toLong(),
            reminder_type = input.reminderType,
            reminder_time = input.reminderTime,
            created_at = now, updated_at = now, deleted_at = null,
        )
        db.habitDao().upsert(row)
        outbox.noteRow("Habit", id)
        // Passing an empty list makes the derived fields 0, false or empty instead of null.
        return row.toModel(emptyList())
    }

    /**
     * Every editable field is overwritten from input, except that a blank colour or icon keeps the
     * stored value. A null stored icon falls back to the default.
     */
    @Throws(LocalRepositoryException::class)
    suspend fun updateHabit(id: String, input: HabitInput): Habit {
        val row = db.habitDao().byId(id) ?: throw LocalRepositoryException.notFound("习惯")
        val updated = row.copy(
            name = input.name, frequency = input.frequency, target_days = input.targetDays,
            habit_type = input.habitType, weekdays = input.weekdays,
            note = input.note, color = input.color.ifBlank { row.color }, icon = input.icon.ifBlank { row.icon ?: "🌱" },
            reminder_type = input.reminderType, reminder_time = input.reminderTime,
            updated_at = DateUtil.nowString(),
        )
        db.habitDao().upsert(updated)
        outbox.noteRow("Habit", id)
        // The logs are reloaded so the returned habit has its derived figures.
        return updated.toModel(db.habitLogDao().forHabit(id))
    }

    suspend fun deleteHabit(id: String) {
        // A missing habit is silently ignored. The row is kept with deleted_at set so the deletion
        // can still be queued for sync.
        val row = db.habitDao().byId(id) ?: return
        val now = DateUtil.nowString()
        db.habitDao().upsert(row.copy(updated_at = now, deleted_at = now))
        outbox.noteRow("Habit", id)
    }

    suspend fun toggleHabit(id: String): Habit {
        // Flips today's log, so a second call in the same day undoes the first.
        toggleLog(id, DateUtil.dateKey(System.currentTimeMillis()))
        return getHabit(id).habit
    }

    /** 补卡 —— 可补任意已过去的日期（含今天）。 */
    suspend fun catchUpHabit(id: String, date: String): Habit {
        // The input is cut to its first ten characters and must parse, otherwise an exception is
        // thrown.
        val k = date.take(10)
        DateUtil.parse(k) ?: throw LocalRepositoryException("日期格式无效")
        // Compared with today's local date key, so today itself is allowed and any later day is
        // rejected.
        if (k > DateUtil.dateKey(System.currentTimeMillis())) throw LocalRepositoryException("不能为未来日期打卡")
        // Like toggleHabit, this flips the day: catching up an already logged day removes that
        // log.
        toggleLog(id, k)
        return getHabit(id).habit
    }

    /**
     * 翻转某天的打卡：已打卡则标记软删，未打卡（含已软删）则写入新行。
     */
    private suspend fun toggleLog(habitId: String, date: String) {
        // find may return a soft-deleted row. The else branch then upserts a fresh row for the
        // same habit and date, which has the current timestamps and no deletion mark.
        val existing = db.habitLogDao().find(habitId, date)
        val now = DateUtil.nowString()
        if (existing != null && existing.deleted_at == null) {
            db.habitLogDao().upsert(existing.copy(updated_at = now, deleted_at = now))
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
        // The outbox key joins the habit id and date with "|", the same form that seedOutbox uses.
        outbox.note("HabitLog", "$habitId|$date")
    }

    // ─────────────────────────────────────────────────────────────────────
    // 课程（Course）
    // ─────────────────────────────────────────────────────────────────────

    suspend fun listCourses(semesterId: String?): List<Course> =
        (if (semesterId != null) db.courseDao().bySemester(semesterId) else db.courseDao().all())
            .map { it.toModel() }

    /**
     * A new course gets a random UUID and the current time. It is stored and queued before being
     * returned.
     */
    suspend fun createCourse(
        name: String, dayOfWeek: Int, startTime: String, endTime: String,
        location: String?, teacher: String?, color: String, semesterId: String?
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

    /**
     * Every editable field is replaced, so a null location, teacher or semesterId clears the
     * stored value.
     */
    suspend fun updateCourse(
        id: String, name: String, dayOfWeek: Int, startTime: String, endTime: String,
        location: String?, teacher: String?, color: String, semesterId: String?
    ): Course {
        val row = db.courseDao().byId(id) ?: throw LocalRepositoryException.notFound("课程")
        val updated = row.copy(
            name = name, semester_id = semesterId, day_of_week = dayOfWeek,
            start_time = startTime, end_time = endTime, location = location,
            teacher = teacher, color = color, updated_at = DateUtil.nowString(),
        )
        db.courseDao().upsert(updated)
        outbox.noteRow("Course", id)
        return updated.toModel()
    }

    suspend fun deleteCourse(id: String) {
        val row = db.courseDao().byId(id) ?: return
        // Only deleted_at is stamped here; updated_at keeps its old value.
        db.courseDao().upsert(row.copy(deleted_at = DateUtil.nowString()))  // soft-delete
        outbox.noteRow("Course", id)
    }

    // ---- Semester CRUD ----

    suspend fun listSemesters(): List<Semester> = db.semesterDao().all().map { it.toModel() }

    /**
     * The new row is stamped with the current time, and its id is queued before the model is
     * returned.
     */
    suspend fun createSemester(name: String, startDate: String, endDate: String): Semester {
        val row = SemesterRow(UUID.randomUUID().toString(), name, startDate, endDate,
            DateUtil.nowString(), null)
        db.semesterDao().upsert(row)
        outbox.noteRow("Semester", row.id)
        return row.toModel()
    }

    suspend fun deleteSemester(id: String) {
        val row = db.semesterDao().byId(id) ?: return
        // As with courses, only deleted_at is stamped.
        db.semesterDao().upsert(row.copy(deleted_at = DateUtil.nowString()))  // soft-delete
        outbox.noteRow("Semester", id)
    }

    suspend fun statistics(): TaskStatistics {
        val now = System.currentTimeMillis()
        // Trashed tasks are excluded from every figure below.
        val activeAll = db.taskDao().allActive().filter { !it.is_trashed }
        val total = activeAll.size
        val completed = activeAll.count { it.is_completed }
        val pending = total - completed
        // A due date that fails to parse becomes Long.MAX_VALUE and so is never overdue. Full
        // timestamps are compared with now, so a task due earlier today counts as both overdue and
        // due today.
        val overdue = activeAll.count {
            !it.is_completed && it.due_date != null && (DateUtil.parse(it.due_date) ?: Long.MAX_VALUE) < now
        }
        val dueToday = activeAll.count {
            // A due date that fails to parse becomes 0, which is not today.
            !it.is_completed && it.due_date != null && DateUtil.isToday(DateUtil.parse(it.due_date) ?: 0L)
        }
        val createdToday = activeAll.count {
            it.created_at != null && DateUtil.isToday(DateUtil.parse(it.created_at) ?: 0L)
        }
        val completedToday = activeAll.count {
            it.completed_at != null && DateUtil.isToday(DateUtil.parse(it.completed_at) ?: 0L)
        }

        // The completion percentage is kept to one decimal place. Example: 2 of 3 gives 666.67,
        // which rounds to 667 and becomes 66.7.
        val rate = if (total == 0) 0.0
        else round(completed.toDouble() / total * 1000) / 10.0

        // Open tasks counted per priority.
        val open = activeAll.filter { !it.is_completed }
        val byPriority = TaskPriorityGrouping(open).eachCount()

        // Last 7 days created/completed, oldest first.
        val dayStats = (6 downTo 0).map { back ->
            val day = DateUtil.addDays(now, -back)
            // back runs from 6 to 0, so the first entry is six days ago and the last is today.
            // When a date is missing or fails to parse, it falls back to timestamp 0 and its key
            // is compared like any other.
            val key = DateUtil.dateKey(day)
            val label = DateUtil.shortDateKey(day)
            val c = activeAll.count { DateUtil.dateKey(DateUtil.parse(it.created_at ?: "") ?: 0L) == key }
            val comp = activeAll.count {
                DateUtil.dateKey(DateUtil.parse(it.completed_at ?: "") ?: 0L) == key
            }
            DayStatistics(label, c, comp)
        }

        // Lists with no active tasks are left out. Each list's rate is rounded the same way as the
        // overall rate.
        val listStats = db.taskListDao().all().mapNotNull { l ->
            val lt = activeAll.filter { it.list_id == l.id }
            if (lt.isEmpty()) null else {
                val comp = lt.count { it.is_completed }
                ListStatistics(l.id, l.name, l.icon, lt.size, comp,
                    round(comp.toDouble() / lt.size * 1000) / 10.0)
            }
        }

        return TaskStatistics(total, completed, pending, overdue, dueToday,
            createdToday, completedToday, rate, byPriority, dayStats,
            listStats)
    }

    suspend fun clearAllForImport() {
        // Delete every row, including tombstones, then clear the sync outbox.
        db.taskDao().allIncludingDeleted().forEach { db.taskDao().hardDelete(it.id) }
        db.taskListDao().allIncludingDeleted().forEach { db.taskListDao().hardDelete(it.id) }
        db.tagDao().allIncludingDeleted().forEach { db.tagDao().hardDelete(it.id) }
        db.taskTagDao().deleteForTask("")
        db.habitDao().allIncludingDeleted().forEach { db.habitDao().hardDelete(it.id) }
        db.habitLogDao().all().forEach { db.habitLogDao().hardDelete(it.habit_id, it.date) }
        db.courseDao().allIncludingDeleted().forEach { db.courseDao().hardDelete(it.id) }
        db.semesterDao().allIncludingDeleted().forEach { db.semesterDao().hardDelete(it.id) }
        // The outbox is emptied after the rows, so nothing queued earlier stays pending for data
        // that is gone.
        outbox.clear()
    }

    /**
     * Records every local row as pending in the sync outbox, straight from the
     * local store. Deleted rows are included.
     */
    suspend fun seedOutbox() {
        // Queues lists, tags, tasks, links, habits, logs, semesters and courses. Links and logs
        // use composite keys, and only the links and logs that exist now can be queued.
        outbox.noteAll("TaskList", db.taskListDao().allIncludingDeleted().map { it.id })
        outbox.noteAll("Tag", db.tagDao().allIncludingDeleted().map { it.id })
        outbox.noteAll("Task", db.taskDao().allIncludingDeleted().map { it.id })
        for (row in db.taskTagDao().all()) {
            outbox.noteTaskTag(row.task_id, row.tag_id)
        }
        outbox.noteAll("Habit", db.habitDao().allIncludingDeleted().map { it.id })
        // Habit logs are keyed by habit id and date
        for (row in db.habitLogDao().all()) {
            outbox.note("HabitLog", row.habit_id + "|" + row.date)
        }
        outbox.noteAll("Semester", db.semesterDao().allIncludingDeleted().map { it.id })
        outbox.noteAll("Course", db.courseDao().allIncludingDeleted().map { it.id })
    }
}
