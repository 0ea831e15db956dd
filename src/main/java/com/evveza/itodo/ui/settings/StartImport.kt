package com.evveza.itodo.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.evveza.itodo.AppContainer
import com.evveza.itodo.backup.ImportMode
import com.evveza.itodo.backup.SampleImporter
import com.evveza.itodo.vm.StoreRegistry
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun startImport(
    context: Context,
    container: AppContainer,
    mode: ImportMode,
    onToast: (String) -> Unit,
    importMessage: MutableState<String?>,
    importProgress: MutableFloatState,
    importing: MutableState<Boolean>
) {
    // Any other Exception becomes a message here, so importing is still reset at the end; a
    // cancelled import resets it and stays cancelled.
    try {
        val sample = SampleImporter.readSampleData(context)
        if (sample == null) {
            importMessage.value = "导入失败：找不到内置测试数据"
        } else {
            val result = SampleImporter.importBackupData(container.services, sample, mode) { progress ->
                importProgress.floatValue = progress
            }
            // Reloads after the import so imported tasks show up, metadata before tasks.
            StoreRegistry.tasks().loadMetadata()
            StoreRegistry.tasks().load()
            importMessage.value = buildString {
                append(result.summary)
                // At most three errors are listed; with 5 errors, three appear, then a line giving
                // the total of 5.
                result.errors.take(3).forEach { append("\n").append(it) }
                if (result.errors.size > 3) append("\n…共 ${result.errors.size} 条错误")
            }
            onToast("导入完成：新增 ${result.imported} 个任务")
        }
    } catch (e: CancellationException) {
        importing.value = false
        throw e
    } catch (e: Exception) {
        importMessage.value = "导入失败：${e.message ?: "未知错误"}"
    }
    importing.value = false
}

/**
 * Closes the dialog, resets progress and result, then runs the import in scope. Setting importing
 * also disables the 导入数据 row, so a second import cannot start until this one returns.
 */
internal fun startImport(
    scope: CoroutineScope,
    showImportDialog: MutableState<Boolean>,
    importing: MutableState<Boolean>,
    importProgress: MutableFloatState,
    importMessage: MutableState<String?>,
    context: Context,
    container: AppContainer,
    onToast: (String) -> Unit,
    mode: ImportMode,
) {
    showImportDialog.value = false
    importing.value = true
    importProgress.floatValue = 0f
    importMessage.value = null
    scope.launch { startImport(context, container, mode, onToast, importMessage, importProgress, importing) }
}
