/*
 * Overwrites the appearance setting with the given string inside a preferences edit.
 */
package com.evveza.itodo.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setAppearanceEdit(value: String) {
    this[AppPrefs.Keys.APPEARANCE] = value
}
