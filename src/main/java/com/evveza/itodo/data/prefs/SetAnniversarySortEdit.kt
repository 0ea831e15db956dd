/*
 * Overwrites the anniversary sort setting with the given string inside a preferences edit.
 */
package com.evveza.itodo.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setAnniversarySortEdit(value: String) {
    this[AppPrefs.Keys.ANNIVERSARY_SORT] = value
}
