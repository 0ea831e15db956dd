/*
 * Draws a settings row that sets the caller-owned showMenuOrder state to true when tapped; nothing
 * here ever resets it.
 */
package com.evveza.itodo.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SettingsMenuOrderRow(
    private val showMenuOrder: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        SettingsRow(
            label = "菜单栏排序",
        ) { showMenuOrder.value = true }
    }
}
