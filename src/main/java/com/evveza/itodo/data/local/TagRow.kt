/*
 * Room entity for the tag table, keyed by id; a non-null deleted_at marks a soft-deleted tag.
 */
package com.evveza.itodo.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tag")
data class TagRow(
    @PrimaryKey val id: String,
    val name: String,
    val color: Long?,
    val updated_at: String?,
    val deleted_at: String?,
)
