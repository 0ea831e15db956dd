/*
 * Room entity for task_list; TaskListDao.all sorts by position and hides rows whose deleted_at is
 * set.
 */
package com.evveza.itodo.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "task_list")
data class TaskListRow(
    @PrimaryKey val id: String,
    val name: String,
    val icon: String?,
    val color: Long?,
    val position: Long?,
    val updated_at: String?,
    val deleted_at: String?,
)
