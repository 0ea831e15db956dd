/*
 * Room queries over the tasks table. Most reads skip rows whose deleted_at is set, and the list
 * and inbox reads also drop completed tasks, sorting by position and then newest updated_at first.
 */
package com.evveza.itodo.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface TaskDao {
    @Query("SELECT * FROM tasks WHERE deleted_at IS NULL ORDER BY updated_at DESC")
    suspend fun allActive(): List<TaskRow>

    /**
     * Keeps soft-deleted tasks, unlike allActive.
     */
    @Query("SELECT * FROM tasks")
    suspend fun allIncludingDeleted(): List<TaskRow>

    /**
     * No deleted_at filter, so a soft-deleted task can still come back.
     */
    @Query("SELECT * FROM tasks WHERE id = :id")
    suspend fun byId(id: String): TaskRow?

    @Query("SELECT * FROM tasks WHERE list_id = :listId AND deleted_at IS NULL AND is_completed = 0 ORDER BY position, updated_at DESC")
    suspend fun byList(listId: String): List<TaskRow>

    @Query("SELECT * FROM tasks WHERE is_completed = 1 AND deleted_at IS NULL ORDER BY updated_at DESC")
    suspend fun completed(): List<TaskRow>

    /**
     * The inbox is the set of open tasks with no list_id.
     */
    @Query("SELECT * FROM tasks WHERE list_id IS NULL AND deleted_at IS NULL AND is_completed = 0 ORDER BY position, updated_at DESC")
    suspend fun inbox(): List<TaskRow>

    // Emits the non-deleted task set whenever the task table changes.
    @Query("SELECT * FROM tasks WHERE deleted_at IS NULL ORDER BY updated_at DESC")
    fun observeAllActive(): Flow<List<TaskRow>>

    /**
     * Counts every row, soft-deleted ones included.
     */
    @Query("SELECT COUNT(*) FROM tasks")
    suspend fun count(): Int

    @Upsert
    suspend fun upsert(row: TaskRow)

    @Upsert
    suspend fun upsertAll(rows: List<TaskRow>)

    /**
     * Physically removes the row rather than setting deleted_at.
     */
    @Query("DELETE FROM tasks WHERE id = :id")
    suspend fun hardDelete(id: String)
}
