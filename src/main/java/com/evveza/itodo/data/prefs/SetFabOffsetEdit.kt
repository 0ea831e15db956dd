/*
 * Saves both offsets as one "x,y" string, so 12.5 and 40.0 become "12.5,40.0".
 */
package com.evveza.itodo.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setFabOffsetEdit(x: Float, y: Float) {
    this[AppPrefs.Keys.FAB_OFFSET] = "$x,$y"
}
