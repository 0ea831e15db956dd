/*
 * Room queries over habit logs keyed by habit and date; list queries drop soft-deleted rows and
 * return the latest date first, while find returns a row whether or not it is soft-deleted.
 */
package com.evveza.itodo.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface HabitLogDao {
    @Query("SELECT * FROM habit_logs WHERE deleted_at IS NULL ORDER BY date DESC") suspend fun all(): List<HabitLogRow>
    @Query("SELECT * FROM habit_logs WHERE deleted_at IS NULL AND habit_id = :habitId ORDER BY date DESC") suspend fun forHabit(habitId: String): List<HabitLogRow>
    /**
     * Matches the full composite key, so at most one row comes back.
     */
    @Query("SELECT * FROM habit_logs WHERE habit_id = :habitId AND date = :date LIMIT 1") suspend fun find(habitId: String, date: String): HabitLogRow?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(row: HabitLogRow)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertAll(rows: List<HabitLogRow>)
    /**
     * Physically removes the single log for that habit and date.
     */
    @Query("DELETE FROM habit_logs WHERE habit_id = :habitId AND date = :date") suspend fun hardDelete(habitId: String, date: String)
}
