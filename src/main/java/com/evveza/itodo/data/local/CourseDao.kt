/*
 * Room queries over the courses table: listing queries skip rows whose deleted_at is set, while
 * allIncludingDeleted and byId also return soft-deleted rows.
 */
package com.evveza.itodo.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CourseDao {
    @Query("SELECT * FROM courses WHERE deleted_at IS NULL ORDER BY name") suspend fun all(): List<CourseRow>
    @Query("SELECT * FROM courses") suspend fun allIncludingDeleted(): List<CourseRow>
    @Query("SELECT * FROM courses WHERE id = :id LIMIT 1") suspend fun byId(id: String): CourseRow?
    @Query("SELECT * FROM courses WHERE deleted_at IS NULL AND semester_id = :semesterId") suspend fun bySemester(semesterId: String): List<CourseRow>
    /**
     * REPLACE makes insert act as upsert: a row with an existing id is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(row: CourseRow)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertAll(rows: List<CourseRow>)
    /**
     * Removes the row physically, unlike soft deletion through deleted_at.
     */
    @Query("DELETE FROM courses WHERE id = :id") suspend fun hardDelete(id: String)
}
