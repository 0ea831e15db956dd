/*
 * Edit transform that stores the focus notifications flag as a Boolean, replacing any earlier
 * value for that key.
 */
package com.evveza.itodo.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal class SetFocusNotificationsEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs.set(AppPrefs.Keys.FOCUS_NOTIFICATIONS, enabled)
    }
}
