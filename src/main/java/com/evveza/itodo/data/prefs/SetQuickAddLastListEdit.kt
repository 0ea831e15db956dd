/*
 * Edit transform for the last quick-add list id: a null id removes the key, and any other id is
 * stored unchanged.
 */
package com.evveza.itodo.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal class SetQuickAddLastListEdit(private val id: String?) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        if (id == null) prefs.remove(AppPrefs.Keys.QUICK_ADD_LAST_LIST) else prefs.set(AppPrefs.Keys.QUICK_ADD_LAST_LIST, id)
    }
}
