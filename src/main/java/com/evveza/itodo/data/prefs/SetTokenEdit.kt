package com.evveza.itodo.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal class SetTokenEdit(private val value: String?) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p1: MutablePreferences) {
        // Null or blank tokens remove the key, so none is ever stored.
        if (value.isNullOrBlank()) p1.remove(AppPrefs.Keys.AUTH_TOKEN)
        else p1.set(AppPrefs.Keys.AUTH_TOKEN, value)
    }
}
