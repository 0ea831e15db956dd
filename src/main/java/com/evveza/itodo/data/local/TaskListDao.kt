/*
 * Room access to the task_list table: all hides soft-deleted lists and orders by position then
 * name, while allIncludingDeleted, byId and count see every row.
 */
package com.evveza.itodo.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface TaskListDao {
    @Query("SELECT * FROM task_list WHERE deleted_at IS NULL ORDER BY position, name")
    suspend fun all(): List<TaskListRow>

    @Query("SELECT * FROM task_list")
    suspend fun allIncludingDeleted(): List<TaskListRow>

    @Query("SELECT * FROM task_list WHERE id = :id")
    suspend fun byId(id: String): TaskListRow?

    @Upsert
    suspend fun upsert(row: TaskListRow)

    @Upsert
    suspend fun upsertAll(rows: List<TaskListRow>)

    /**
     * Deletes the row itself instead of marking deleted_at.
     */
    @Query("DELETE FROM task_list WHERE id = :id")
    suspend fun hardDelete(id: String)

    @Query("SELECT COUNT(*) FROM task_list")
    suspend fun count(): Int
}
