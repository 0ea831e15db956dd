/*
 * Renders the mode rows of the settings screen: a read-only row showing the mode, and two action
 * rows whose clicks only store a confirmation key in shared state.
 */
package com.evveza.itodo.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import com.evveza.itodo.ui.anniversary.TEXT_SECONDARY

internal class SettingsModeRows(private val confirmKind: MutableState<String>) : @Composable () -> Unit {
    @Composable override fun invoke() {
        SettingsRow(label = "当前模式", trailing = { CurrentModeValue() })
        // Clicks perform no action here; they only write "exitLocal" or "clearLocal" into
        // confirmKind.
        SettingsRow(label = "退出本地模式", onClick = remember { { confirmKind.value = "exitLocal" } })
        SettingsRow(label = "清除本地数据", destructive = true, onClick = remember { { confirmKind.value = "clearLocal" } })
    }
}

@Composable
private fun CurrentModeValue() = Text("本地模式", color = TEXT_SECONDARY, fontSize = 15.sp)
