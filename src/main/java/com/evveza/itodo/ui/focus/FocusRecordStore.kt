/*
 * Stores focus records as one JSON array string in prefs, loading and saving the whole list at
 * once.
 */
package com.evveza.itodo.ui.focus

import com.evveza.itodo.AppContainer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

internal object FocusRecordStore {
    /**
     * Skips JSON fields that FocusRecord lacks.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Null stored text or any thrown exception returns an empty list.
     */
    fun load(container: AppContainer): List<FocusRecord> = runCatching {
        container.prefs.loadFocusRecords()
            ?.let { json.decodeFromString(ListSerializer(FocusRecord.serializer()), it) }
            .orEmpty()
    }.getOrDefault(emptyList())

    fun save(container: AppContainer, records: List<FocusRecord>) {
        container.prefs.saveFocusRecords(
            json.encodeToString(ListSerializer(FocusRecord.serializer()), records)
        )
    }
}
