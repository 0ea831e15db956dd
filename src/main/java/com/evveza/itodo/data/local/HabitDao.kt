/*
 * Room queries over the habits table: all and count leave out soft-deleted rows, those with
 * deleted_at set, while allIncludingDeleted and byId return them too.
 */
package com.evveza.itodo.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface HabitDao {
    @Query("SELECT * FROM habits WHERE deleted_at IS NULL ORDER BY name") suspend fun all(): List<HabitRow>
    @Query("SELECT * FROM habits") suspend fun allIncludingDeleted(): List<HabitRow>
    @Query("SELECT * FROM habits WHERE id = :id LIMIT 1") suspend fun byId(id: String): HabitRow?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(row: HabitRow)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertAll(rows: List<HabitRow>)
    /**
     * Removes the row outright instead of marking it deleted.
     */
    @Query("DELETE FROM habits WHERE id = :id") suspend fun hardDelete(id: String)
    @Query("SELECT COUNT(*) FROM habits WHERE deleted_at IS NULL") suspend fun count(): Int
}
