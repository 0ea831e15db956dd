package com.evveza.itodo.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal class SetQuickAddLastListEdit(private val id: String?) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p1: MutablePreferences) {
        // A null id removes the key rather than storing a placeholder value.
        if (id == null) p1.remove(AppPrefs.Keys.QUICK_ADD_LAST_LIST) else p1.set(AppPrefs.Keys.QUICK_ADD_LAST_LIST, id)
    }
}
