/*
 * Room access to semesters, which are soft-deleted through deleted_at. all returns only live rows,
 * while allIncludingDeleted and byId also see deleted ones.
 */
package com.evveza.itodo.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SemesterDao {
    /**
     * Both NULL and empty deleted_at count as live. start_date is compared as text, so NULL dates
     * sort first.
     */
    @Query("SELECT * FROM semesters WHERE deleted_at IS NULL OR deleted_at = '' ORDER BY start_date ASC")
    suspend fun all(): List<SemesterRow>

    @Query("SELECT * FROM semesters")
    suspend fun allIncludingDeleted(): List<SemesterRow>

    /**
     * REPLACE deletes any row with the same id and inserts the new one, so every column is
     * overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: SemesterRow)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<SemesterRow>)

    @Query("SELECT * FROM semesters WHERE id = :id LIMIT 1")
    suspend fun byId(id: String): SemesterRow?

    @Query("DELETE FROM semesters WHERE id = :id")
    suspend fun hardDelete(id: String)
}
