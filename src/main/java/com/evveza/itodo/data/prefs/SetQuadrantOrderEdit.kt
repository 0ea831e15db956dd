/*
 * Edit transform that stores the Eisenhower quadrant order string as given, with no parsing or
 * validation of it.
 */
package com.evveza.itodo.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal class SetQuadrantOrderEdit(private val value: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs.set(AppPrefs.Keys.EISENHOWER_QUADRANT_ORDER, value)
    }
}
