package com.evveza.itodo.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Label
import androidx.compose.material.icons.rounded.SwapHoriz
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
        SettingRow(title = "管理清单", icon = Icons.Rounded.Folder, onClick = remember { { showOrganizerDelegate.value = "lists" } })
        SettingRow(title = "管理标签", icon = Icons.Rounded.Label, onClick = remember { { showOrganizerDelegate.value = "tags" } })
        // Disabled while importing is true, so the import dialog can't be reopened mid-import.
        SettingRow(title = "一键导入测试数据", enabled = !importingDelegate.value, trailing = ImportProgressContent(importingDelegate), onClick = remember { { showImportDialogDelegate.value = true } })
        SettingRow(title = "象限排序", showTopBorder = false, icon = Icons.Rounded.SwapHoriz, showBottomBorder = true, onClick = remember { { showQuadrantOrderDelegate.value = true } })
    }
}
