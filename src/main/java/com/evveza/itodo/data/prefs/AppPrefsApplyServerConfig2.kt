package com.evveza.itodo.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

/**
 * A null address removes its key instead of storing an empty value. The chosen URL is stored as
 * given, without the trimming done by setBaseUrlEdit.
 */
internal fun MutablePreferences.applyServerConfigEdit(intraN: String?, cloudN: String?, pubN: String?, enabledType: String, chosen: String) {
    if (intraN == null) remove(AppPrefs.Keys.SERVER_INTRANET) else this[AppPrefs.Keys.SERVER_INTRANET] = intraN
    if (cloudN == null) remove(AppPrefs.Keys.SERVER_CLOUD) else this[AppPrefs.Keys.SERVER_CLOUD] = cloudN
    if (pubN == null) remove(AppPrefs.Keys.SERVER_PUBLIC) else this[AppPrefs.Keys.SERVER_PUBLIC] = pubN
    // Type and base URL are written in the same edit as the addresses, so they are saved together.
    this[AppPrefs.Keys.SERVER_ENABLED_TYPE] = enabledType
    this[AppPrefs.Keys.API_BASE_URL] = chosen
}
