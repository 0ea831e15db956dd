/*
 * Room entity for one course; a non-null deleted_at marks the row soft-deleted.
 */
package com.evveza.itodo.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Column names follow these snake_case property names.
 */
@Entity(tableName = "courses")
data class CourseRow(
    @PrimaryKey val id: String,
    val name: String,
    val semester_id: String?,
    val day_of_week: Int,
    val start_time: String,
    val end_time: String,
    val location: String?,
    val teacher: String?,
    val color: String?,
    val note: String?,
    val priority: Int,
    val reminder_type: Int,
    val updated_at: String?,
    val deleted_at: String?,
)
