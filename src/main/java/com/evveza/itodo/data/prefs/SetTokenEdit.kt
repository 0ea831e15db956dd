/*
 * Edit transform for the auth token: a null, empty or whitespace-only value such as " " removes
 * the key, so no blank token is ever stored.
 */
package com.evveza.itodo.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal class SetTokenEdit(private val value: String?) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        if (value.isNullOrBlank()) prefs.remove(AppPrefs.Keys.AUTH_TOKEN)
        else prefs.set(AppPrefs.Keys.AUTH_TOKEN, value)
    }
}
