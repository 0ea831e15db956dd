/*
 * Edit transform that stores the task notifications flag as a Boolean, replacing any earlier value
 * for that key.
 */
package com.evveza.itodo.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal class SetTaskNotificationsEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs.set(AppPrefs.Keys.TASK_NOTIFICATIONS, enabled)
    }
}
