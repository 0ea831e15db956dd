/*
 * Room entity for a semester keyed by string id. Rows whose deleted_at is non-empty are treated as
 * deleted.
 */
package com.evveza.itodo.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "semesters")
data class SemesterRow(
    @PrimaryKey val id: String,
    val name: String,
    val start_date: String?,
    val end_date: String?,
    val updated_at: String?,
    val deleted_at: String?,
)
