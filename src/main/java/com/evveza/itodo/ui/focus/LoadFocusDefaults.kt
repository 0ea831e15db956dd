/*
 * Copies the stored focus defaults into Compose state, then opens the defaults settings.
 */
package com.evveza.itodo.ui.focus

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.evveza.itodo.AppContainer

suspend fun loadFocusDefaults(container: AppContainer, defaultMinutes: MutableIntState, defaultCountUp: MutableState<Boolean>, showDefaultSettings: MutableState<Boolean>) {
    defaultMinutes.intValue = container.prefs.loadFocusDefaultMinutes()
    defaultCountUp.value = container.prefs.loadFocusDefaultCountUp()
    // Raised after both loads, so the settings open with the stored values already in place.
    showDefaultSettings.value = true
}
