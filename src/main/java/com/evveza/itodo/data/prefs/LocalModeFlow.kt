package com.evveza.itodo.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each preferences snapshot to the local-mode flag, defaulting to false when unset. */
class LocalModeFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(Collector(collector))
    }

    /**
     * Emits one Boolean per preferences snapshot with no filtering, so repeated equal values still
     * reach the collector.
     */
    private class Collector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // Missing key reads as false.
            collector.emit(value[AppPrefs.Keys.LOCAL_MODE] ?: false)
        }
    }
}
