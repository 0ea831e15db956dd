/*
 * Room entity for the habits table, one row per habit keyed by a string id. A set deleted_at marks
 * soft deletion.
 */
package com.evveza.itodo.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The index on deleted_at serves queries that filter out soft-deleted habits.
 */
@Entity(
    tableName = "habits",
    indices = [Index("deleted_at")]
)
data class HabitRow(
    @PrimaryKey val id: String,
    val name: String,
    val frequency: String,
    val target_days: Int,
    val habit_type: String,
    val weekdays: Int?,
    val note: String?,
    val color: String?,
    val icon: String?,
    val position: Long,
    val reminder_type: Int,
    val reminder_time: String?,
    val created_at: String?,
    val updated_at: String?,
    val deleted_at: String?,
)
