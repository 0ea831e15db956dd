/*
 * Saves the base URL after trimming surrounding whitespace and every trailing slash, so " a/b// "
 * becomes "a/b".
 */
package com.evveza.itodo.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setBaseUrlEdit(value: String) {
    this[AppPrefs.Keys.API_BASE_URL] = value.trim().trimEnd('/')
}
