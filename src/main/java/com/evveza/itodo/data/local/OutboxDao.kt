/*
 * Room access to the outbox queue. Rows go in through insert or insertAll and are read in
 * prioritised batches. They leave by id or through a full clear.
 */
package com.evveza.itodo.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface OutboxDao {
    /**
     * Fewer attempts come first, and ties go to the oldest created_at. A row on attempt 0 precedes
     * one on attempt 2 whatever their ages. Only 100 rows return per call, so callers must call
     * again to reach the rest.
     */
    @Query("SELECT * FROM outbox ORDER BY attempt_count ASC, created_at ASC LIMIT 100")
    suspend fun all(): List<OutboxRow>

    @Query("SELECT COUNT(*) FROM outbox")
    suspend fun count(): Int

    /**
     * IGNORE skips a row that clashes with an existing key, so the stored row keeps its
     * attempt_count.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(row: OutboxRow)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(rows: List<OutboxRow>)

    @Query("DELETE FROM outbox WHERE id = :key")
    suspend fun delete(key: String)

    /**
     * An empty keys list matches nothing and deletes no rows.
     */
    @Query("DELETE FROM outbox WHERE id IN (:keys)")
    suspend fun deleteAll(keys: List<String>)

    @Query("DELETE FROM outbox")
    suspend fun clear()
}
