package com.evveza.itodo.data.local

import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.Habit
import com.evveza.itodo.data.model.HabitDetail
import com.evveza.itodo.data.model.HabitInput
import java.util.UUID

class LocalRepository private constructor(
    private val db: LocalDatabase,
    private val outbox: SyncOutbox,
) {

    // 删除标签：同时把它和所有任务的关联一起取消
    suspend fun deleteTag(id: String) {
        val row = db.tagDao().byId(id) ?: return
        val now = DateUtil.nowString()
        // Soft delete: the row stays with deleted_at set so the outbox can sync the removal. A
        // missing id returns silently.
        db.tagDao().upsert(row.copy(deleted_at = now, updated_at = now))
        outbox.noteRow("Tag", id)
        // Each link is removed and noted in the outbox separately, so every pair is synced on its
        // own.
        db.taskTagDao().forTag(id).forEach {
            db.taskTagDao().delete(it.task_id, it.tag_id)
            outbox.noteTaskTag(it.task_id, it.tag_id)
        }
    }

    // ===== 习惯 =====

    suspend fun listHabits(): List<Habit> {
        return db.habitDao().all().map { it.toModel(db.habitLogDao().forHabit(it.id)) }
    }

    // 一个习惯的详情：基本信息 + 最近 30 条记录 + 按月的每日完成情况
    @Throws(LocalRepositoryException::class)
    suspend fun getHabit(id: String): HabitDetail {
        val row = db.habitDao().byId(id) ?: throw LocalRepositoryException.notFound("习惯")
        val logs = db.habitLogDao().forHabit(id).take(30)
        val habit = row.toModel(logs)
        val recent = logs.map { it.toModel() }
        // The monthly figures use only these same 30 logs, not the full history.
        val monthly = computeMonthly(logs)
        return HabitDetail(habit, recent, monthly)
    }

    suspend fun createHabit(input: HabitInput): Habit {
        val id = UUID.randomUUID().toString()
        val now = DateUtil.nowString()
        val color = if (input.color.isBlank()) null else input.color
        val icon = input.icon.ifBlank { "🌱" }
        // sort_order is the current habit count, so a new habit sorts last. With 3 habits, it gets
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
            sort_order = db.habitDao().count().toLong(),
            reminder_type = input.reminderType,
            reminder_time = input.reminderTime,
            created_at = now, updated_at = now, deleted_at = null,
        )
        db.habitDao().upsert(row)
        outbox.noteRow("Habit", id)
        // A new habit has no logs yet.
        return row.toModel(emptyList())
    }

    @Throws(LocalRepositoryException::class)
    suspend fun updateHabit(id: String, input: HabitInput): Habit {
        val row = db.habitDao().byId(id) ?: throw LocalRepositoryException.notFound("习惯")
        // A blank color or icon keeps the stored value, while create stores a blank color as null.
        // The icon falls back to the default when none is stored.
        val updated = row.copy(
            name = input.name, frequency = input.frequency, target_days = input.targetDays,
            habit_type = input.habitType, weekdays = input.weekdays,
            note = input.note, color = input.color.ifBlank { row.color }, icon = input.icon.ifBlank { row.icon ?: "🌱" },
            reminder_type = input.reminderType, reminder_time = input.reminderTime,
            updated_at = DateUtil.nowString(),
        )
        db.habitDao().upsert(updated)
        outbox.noteRow("Habit", id)
        return updated.toModel(db.habitLogDao().forHabit(id))
    }

}
