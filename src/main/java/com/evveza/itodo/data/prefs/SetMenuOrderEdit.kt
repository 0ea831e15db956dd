/*
 * Edit transform that stores the menu tab order string as given, with no parsing or validation of
 * its contents.
 */
package com.evveza.itodo.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal class SetMenuOrderEdit(private val value: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs.set(AppPrefs.Keys.MENU_TAB_ORDER, value)
    }
}
