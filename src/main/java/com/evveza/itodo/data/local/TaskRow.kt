/*
 * Maps each task to one row of the Room table tasks, keyed by a string id; dates and subtasks are
 * stored as nullable text.
 */
package com.evveza.itodo.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Each index lets SQLite filter or order by that column without a full table scan.
 */
@Entity(
    tableName = "tasks",
    indices = [Index("list_id"), Index("position"), Index("is_completed"), Index("due_date")],
)
data class TaskRow(
    @PrimaryKey val id: String,
    val title: String,
    val description: String?,
    val is_completed: Boolean,
    val is_inbox: Boolean,
    val is_trashed: Boolean,
    val list_id: String?,
    val due_date: String?,
    val priority: Int,
    val reminder_type: Int,
    val repeat: Int,
    val repeat_weekdays: Int,
    val repeat_end_date: String?,
    @ColumnInfo(name = "position") val position: Long?,
    val recur_count: Int?,
    val completed_count: Int?,
    val completed_at: String?,
    val created_at: String?,
    val updated_at: String?,
    val deleted_at: String?,
    val subtasks: String?,
)
