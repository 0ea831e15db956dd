package com.evveza.itodo.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Both rows only set a confirmation kind, "exitLocal" or "clearLocal"; nothing runs until the
 * holder of that state acts.
 */
internal class SettingsModeRows(private val confirmKindDelegate: MutableState<String>) : @Composable () -> Unit {
    @Composable override fun invoke() {
        SettingRow(title = "当前模式", trailing = { CurrentModeValue() })
        SettingRow(title = "退出本地模式", onClick = remember { { confirmKindDelegate.value = "exitLocal" } })
        SettingRow(title = "清除本地数据", danger = true, onClick = remember { { confirmKindDelegate.value = "clearLocal" } })
    }
}
