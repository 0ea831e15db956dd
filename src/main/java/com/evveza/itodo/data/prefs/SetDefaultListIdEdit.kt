/*
 * Sets or clears the default list id; passing null removes the key entirely instead of storing a
 * value.
 */
package com.evveza.itodo.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setDefaultListIdEdit(id: String?) {
    if (id == null) {
        remove(AppPrefs.Keys.DEFAULT_LIST_ID)
    } else {
        this[AppPrefs.Keys.DEFAULT_LIST_ID] = id
    }
}
