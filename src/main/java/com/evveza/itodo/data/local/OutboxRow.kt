package com.evveza.itodo.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One pending change, keyed "Type|id" (see [SyncOutbox]); the key is stored in column id.
 */
@Entity(tableName = "outbox")
data class OutboxRow(
    @PrimaryKey @ColumnInfo(name = "id") val key: String,
    val attempt_count: Int = 0,
    val created_at: Long = System.currentTimeMillis(),
)
