/*
 * Stores a server configuration edit: three optional addresses, the enabled type, and the chosen
 * address, which also overwrites the API base URL.
 */
package com.evveza.itodo.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyServerConfigEdit(intranet: String?, cloud: String?, pub: String?, enabledType: String, chosen: String) {
    // Null deletes the key instead of storing a value; the same rule holds for the cloud and
    // public entries.
    if (intranet == null) remove(AppPrefs.Keys.SERVER_INTRANET) else this[AppPrefs.Keys.SERVER_INTRANET] = intranet
    if (cloud == null) remove(AppPrefs.Keys.SERVER_CLOUD) else this[AppPrefs.Keys.SERVER_CLOUD] = cloud
    if (pub == null) remove(AppPrefs.Keys.SERVER_PUBLIC) else this[AppPrefs.Keys.SERVER_PUBLIC] = pub
    this[AppPrefs.Keys.SERVER_ENABLED_TYPE] = enabledType
    this[AppPrefs.Keys.API_BASE_URL] = chosen
}
