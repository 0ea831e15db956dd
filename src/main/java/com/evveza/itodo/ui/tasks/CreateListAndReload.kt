package com.evveza.itodo.ui.tasks

import androidx.compose.runtime.MutableState
import com.evveza.itodo.AppContainer
import com.evveza.itodo.vm.TaskStore

private suspend fun createListAndReload(
    container: AppContainer,
    name: String,
    icon: String,
    store: TaskStore,
    onToast: (String) -> Unit,
    showCreate: MutableState<Boolean>,
) {
    // The dialog closes only after both creation and reload succeed; any failure keeps it open and
    // toasts the error.
    try {
        container.services.createTaskList(name, icon)
        store.loadMetadata()
        onToast("已创建清单「$name」")
        showCreate.value = false
    } catch (e: Exception) { onToast(e.message ?: "创建失败") }
}
