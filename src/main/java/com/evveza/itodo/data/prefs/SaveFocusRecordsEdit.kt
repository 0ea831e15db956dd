/*
 * Replaces the stored focus records with the given string, kept whole under one key.
 */
package com.evveza.itodo.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveFocusRecordsEdit(json: String) {
    this[AppPrefs.Keys.FOCUS_RECORDS] = json
}
