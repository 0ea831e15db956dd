/*
 * Persists the edited default duration and count-up flag. When no session is running, it also
 * resets the live timer controls to those defaults.
 */
package com.evveza.itodo.ui.focus

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.evveza.itodo.AppContainer

suspend fun saveFocusDefaults(
    container: AppContainer, defaultMinutes: MutableIntState, defaultCountUp: MutableState<Boolean>,
    isFocusing: MutableState<Boolean>, isCountUp: MutableState<Boolean>, selectedMinutes: MutableIntState,
    customMinutes: MutableIntState, usesCustomDuration: MutableState<Boolean>,
) {
    container.prefs.setFocusDefaultMinutes(defaultMinutes.value)
    container.prefs.setFocusDefaultCountUp(defaultCountUp.value)
    // A running session keeps its settings; only an idle timer picks up the new defaults.
    if (!isFocusing.value) {
        isCountUp.value = defaultCountUp.value
        selectedMinutes.intValue = defaultMinutes.value
        // Both duration fields take the default and the custom flag is cleared, so the idle timer
        // shows the saved default rather than an earlier choice.
        customMinutes.intValue = defaultMinutes.value
        usesCustomDuration.value = false
    }
}
