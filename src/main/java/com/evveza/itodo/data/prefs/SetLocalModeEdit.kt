/*
 * Edit transform that stores the local-mode flag, which LocalModeFlow reads back as false when the
 * key is absent.
 */
package com.evveza.itodo.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal class SetLocalModeEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs.set(AppPrefs.Keys.LOCAL_MODE, enabled)
    }
}
