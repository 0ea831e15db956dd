/*
 * Edit transform that writes the default focus minutes as a decimal string, so 25 is stored as
 * "25".
 */
package com.evveza.itodo.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal class SetFocusDefaultMinutesEdit(private val value: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs.set(AppPrefs.Keys.FOCUS_DEFAULT_MIN, value.toString())
    }
}
