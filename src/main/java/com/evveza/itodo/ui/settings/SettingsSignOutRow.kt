/*
 * Draws a sign-out row with a chevron; tapping it stores the kind "signOut" in the shared
 * confirmKind state for its reader.
 */
package com.evveza.itodo.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SettingsSignOutRow(
    private val confirmKind: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        SettingsRow("退出登录", showChevron = true) { confirmKind.value = "signOut" }
    }
}
