/*
 * Room queries for the tag table: all and byName skip soft-deleted rows (non-null deleted_at), and
 * writes either upsert by id or remove the row outright.
 */
package com.evveza.itodo.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface TagDao {
    @Query("SELECT * FROM tag WHERE deleted_at IS NULL ORDER BY name")
    suspend fun all(): List<TagRow>

    /**
     * Unlike all, this keeps soft-deleted tags and applies no ordering.
     */
    @Query("SELECT * FROM tag")
    suspend fun allIncludingDeleted(): List<TagRow>

    /**
     * No deleted_at filter here, so a soft-deleted tag is still returned.
     */
    @Query("SELECT * FROM tag WHERE id = :id")
    suspend fun byId(id: String): TagRow?

    @Query("SELECT * FROM tag WHERE name = :name AND deleted_at IS NULL")
    suspend fun byName(name: String): TagRow?

    @Upsert
    suspend fun upsert(row: TagRow)

    @Upsert
    suspend fun upsertAll(rows: List<TagRow>)

    @Query("DELETE FROM tag WHERE id = :id")
    suspend fun hardDelete(id: String)
}
