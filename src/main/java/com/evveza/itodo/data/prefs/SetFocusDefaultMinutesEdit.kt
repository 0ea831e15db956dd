package com.evveza.itodo.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the minutes as text, so readers must parse them back.
 */
internal class SetFocusDefaultMinutesEdit(private val value: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p1: MutablePreferences) {
        return p1.set(AppPrefs.Keys.FOCUS_DEFAULT_MIN, value.toString())
    }
}
