/*
 * Empties every Room table, reloads the registered task store, and puts a success or failure
 * message into localDataMessage.
 */
package com.evveza.itodo.ui.settings

import androidx.compose.runtime.MutableState
import com.evveza.itodo.AppContainer
import com.evveza.itodo.vm.StoreRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearLocalData(
    container: AppContainer,
    localDataMessage: MutableState<String?>,
) {
    val message = try {
        // Room refuses to run this on the main thread.
        withContext(Dispatchers.IO) { container.db.clearAllTables() }
        // Skipped when no task store is registered; metadata is loaded before the tasks.
        StoreRegistry.tasks?.loadMetadata()
        StoreRegistry.tasks?.load()
        "已清除本地数据"
    } catch (e: Exception) {
        "清除失败：${e.message ?: "未知错误"}"
    }
    localDataMessage.value = message
}
