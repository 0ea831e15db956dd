package com.evveza.itodo.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Rows only set the shared states; whoever holds them shows the dialog. remember keeps each click
 * lambda the same across recompositions.
 */
internal class SettingsToolRows(
    private val showOrganizerDelegate: MutableState<String>,
    private val importingDelegate: MutableState<Boolean>,
    private val showImportDialogDelegate: MutableState<Boolean>,
    private val showQuadrantOrderDelegate: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        SettingsRow(label = "管理清单", onClick = remember { { showOrganizerDelegate.value = "lists" } })
        SettingsRow(label = "管理标签", onClick = remember { { showOrganizerDelegate.value = "tags" } })
        // Disabled while importing is true, so the import dialog can't be reopened mid-import.
        SettingsRow(label = "一键导入测试数据", enabled = !importingDelegate.value, trailing = ImportProgressContent(importingDelegate), onClick = remember { { showImportDialogDelegate.value = true } })
        SettingsRow(label = "象限排序", onClick = remember { { showQuadrantOrderDelegate.value = true } })
    }
}

private fun ImportProgressContent(importing: MutableState<Boolean>): @Composable () -> Unit =
    { SettingsScreenImportingIndicator(importing)() }
