/*
 * Links one task to one tag; both ids form the key.
 */
package com.evveza.itodo.data.local

import androidx.room.Entity

@Entity(tableName = "task_tags", primaryKeys = ["task_id", "tag_id"])
data class TaskTagRow(
    val task_id: String,
    val tag_id: String,
)
