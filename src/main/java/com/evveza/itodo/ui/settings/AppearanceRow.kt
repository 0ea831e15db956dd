/*
 * Settings row for the display mode: a tap sets showAppearance to true, and the trailing slot
 * shows the current appearance title.
 */
package com.evveza.itodo.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class AppearanceRow(
    private val appearance: State<String>,
    private val showAppearance: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Remembered once, so each recomposition passes SettingsRow the same lambda.
        val onClick = remember { { showAppearance.value = true } }
        SettingsRow(
            label = "显示模式",
            showChevron = true,
            onClick = onClick,
            trailing = { AppearanceTitleText(appearance)() }
        )
    }
}
