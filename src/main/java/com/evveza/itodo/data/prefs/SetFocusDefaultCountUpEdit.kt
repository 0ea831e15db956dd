/*
 * Stores whether focus defaults to counting up, as a boolean preference.
 */
package com.evveza.itodo.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setFocusDefaultCountUpEdit(value: Boolean) {
    this[AppPrefs.Keys.FOCUS_DEFAULT_COUNT_UP] = value
}
