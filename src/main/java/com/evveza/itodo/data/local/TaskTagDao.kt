/*
 * Reads and changes the task_tags join table, which links tasks to tags through id pairs,
 * selecting or deleting by task, by tag, or by one exact pair.
 */
package com.evveza.itodo.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TaskTagDao {
    @Query("SELECT * FROM task_tags")
    suspend fun all(): List<TaskTagRow>

    @Query("SELECT * FROM task_tags WHERE task_id = :taskId")
    suspend fun forTask(taskId: String): List<TaskTagRow>

    @Query("SELECT * FROM task_tags WHERE tag_id = :tagId")
    suspend fun forTag(tagId: String): List<TaskTagRow>

    /**
     * A pair already present violates the composite primary key and is skipped silently rather
     * than throwing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(row: TaskTagRow)

    @Query("DELETE FROM task_tags WHERE task_id = :taskId")
    suspend fun deleteForTask(taskId: String)

    @Query("DELETE FROM task_tags WHERE tag_id = :tagId")
    suspend fun deleteForTag(tagId: String)

    @Query("DELETE FROM task_tags WHERE task_id = :taskId AND tag_id = :tagId")
    suspend fun delete(taskId: String, tagId: String)
}
