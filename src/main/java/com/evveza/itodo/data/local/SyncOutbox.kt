package com.evveza.itodo.data.local

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Outbox of locally-modified records that still have to be synced.
// Every mutation bumps `version` so observers can react to outbox changes.
class SyncOutbox(private val dao: OutboxDao) {
    /**
     * The value only ever increases, so every mutation gives collectors a new value to react to.
     */
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version

    suspend fun pending(): List<String> = dao.all().map { it.key }
    suspend fun count(): Int = dao.count()

    // Record that `recordType|recordId` has a pending local change.
    // For "TaskTag" the recordId is stored as the key unchanged.
    suspend fun note(recordType: String, recordId: String) {
        val key = if (recordType == "TaskTag") recordId else "$recordType|$recordId"
        dao.insert(OutboxRow(key))
        _version.value++
    }

    // Encoded as "TaskTag|taskId|tagId" so split gives back both IDs.
    suspend fun noteTaskTag(taskId: String, tagId: String) {
        dao.insert(OutboxRow("TaskTag|$taskId|$tagId"))
        _version.value++
    }

    // noteRow: record that `recordType|id` changed.
    suspend fun noteRow(recordType: String, id: String) {
        note(recordType, id)
    }

    // noteAll: record that multiple `recordType|id` pairs need re-sync.
    suspend fun noteAll(recordType: String, ids: List<String>) {
        // One version bump for the whole batch. An empty ids list still bumps it once.
        val rows = ids.map { OutboxRow("$recordType|$it") }
        dao.insertAll(rows)
        _version.value++
    }

    // seedAll: lets the provider enqueue its rows into this outbox.
    suspend fun seedAll(provider: SeedProvider) {
        // This method bumps no version itself; bumps come only from what the provider calls on
        // this outbox.
        provider.seedInto(this)
    }

    // Remove a single confirmed record from the outbox.
    suspend fun remove(recordType: String, recordId: String) {
        val key = "$recordType|$recordId"
        dao.delete(key)
        _version.value++
    }

    // Remove a list of confirmed keys (both regular and TaskTag prefixed).
    suspend fun removeKeys(keys: List<String>) {
        // Keys are deleted exactly as given, with no prefix added, so they must match the stored
        // form.
        dao.deleteAll(keys)
        _version.value++
    }

    // Drain everything.
    suspend fun clear() {
        dao.clear()
        _version.value++
    }

    /**
     * Implementations push their rows through the passed outbox's note methods.
     */
    interface SeedProvider {
        suspend fun seedInto(outbox: SyncOutbox)
    }
}
