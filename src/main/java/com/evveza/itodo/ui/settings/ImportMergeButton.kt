/*
 * Text button that starts an import in merge mode through startImport. It passes the shared
 * dialog, busy-flag, progress and message states so the import can update the settings UI. The
 * button is disabled while importing is true.
 */
package com.evveza.itodo.ui.settings

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.evveza.itodo.AppContainer
import com.evveza.itodo.backup.ImportMode
import kotlinx.coroutines.CoroutineScope

internal class ImportMergeButton(
    private val scope: CoroutineScope,
    private val context: Context,
    private val container: AppContainer,
    private val onToast: (String) -> Unit,
    private val importing: MutableState<Boolean>,
    private val showImportDialog: MutableState<Boolean>,
    private val importProgress: MutableFloatState,
    private val importMessage: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // Reading the busy flag here recomposes the button whenever the flag changes.
        val enabled = !importing.value
        // Recreated only when scope, context, container or onToast change. The state holders are
        // passed as objects, so startImport can read and write their current values when it runs.
        val onClick = remember(scope, context, container, onToast) {
            {
                startImport(
                    scope,
                    showImportDialog,
                    importing,
                    importProgress,
                    importMessage,
                    context,
                    container,
                    onToast,
                    ImportMode.MERGE,
                )
            }
        }
        TextButton(
            onClick = onClick,
            enabled = enabled,
            content = { Text("合并导入") }
        )
    }
}
