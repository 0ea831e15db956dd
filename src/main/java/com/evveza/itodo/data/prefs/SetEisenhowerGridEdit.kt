/*
 * Stores the Eisenhower grid flag as a boolean preference.
 */
package com.evveza.itodo.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setEisenhowerGridEdit(value: Boolean) {
    this[AppPrefs.Keys.EISENHOWER_GRID] = value
}
