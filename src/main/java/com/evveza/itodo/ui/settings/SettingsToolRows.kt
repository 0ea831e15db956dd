/*
 * Renders the tool rows of the settings screen, where each click only writes into one of the
 * caller's MutableState values. The import row is disabled while importing is true and passes that
 * flag to a trailing indicator.
 */
package com.evveza.itodo.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SettingsToolRows(
    private val organizerKind: MutableState<String>,
    private val importing: MutableState<Boolean>,
    private val showImportDialog: MutableState<Boolean>,
    private val showQuadrantOrder: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        SettingsRow(label = "管理清单", onClick = remember { { organizerKind.value = "lists" } })
        SettingsRow(label = "管理标签", onClick = remember { { organizerKind.value = "tags" } })
        // Reading importing.value here makes this row recompose when the flag changes.
        SettingsRow(label = "一键导入测试数据", enabled = !importing.value, trailing = ImportProgressContent(importing), onClick = remember { { showImportDialog.value = true } })
        SettingsRow(label = "象限排序", onClick = remember { { showQuadrantOrder.value = true } })
    }
}

/**
 * The indicator is built inside the returned lambda, so SettingsScreenImportingIndicator runs each
 * time the trailing slot composes.
 */
private fun ImportProgressContent(importing: MutableState<Boolean>): @Composable () -> Unit =
    { SettingsScreenImportingIndicator(importing)() }
