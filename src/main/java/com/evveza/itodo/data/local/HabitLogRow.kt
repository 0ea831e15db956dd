/*
 * Log entry for one habit on one date; habit_id and date together form the primary key.
 */
package com.evveza.itodo.data.local

import androidx.room.Entity

@Entity(tableName = "habit_logs", primaryKeys = ["habit_id", "date"])
data class HabitLogRow(
    val habit_id: String,
    val date: String,
    val completed_at: String?,
    val updated_at: String?,
    val deleted_at: String?,
)
