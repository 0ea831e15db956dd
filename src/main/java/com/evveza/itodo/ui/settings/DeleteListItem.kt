/*
 * Shows a red "删除" text. Clicking it launches a coroutine that deletes the given task list through
 * container.services and then calls reload to refresh lists and tags, and any exception goes into
 * errorMessage.
 */
package com.evveza.itodo.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evveza.itodo.AppContainer
import com.evveza.itodo.data.model.Tag
import com.evveza.itodo.data.model.TaskList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun DeleteListItem(
    scope: CoroutineScope,
    container: AppContainer,
    list: TaskList,
    isLists: Boolean,
    lists: MutableState<List<TaskList>>,
    tags: MutableState<List<Tag>>,
    errorMessage: MutableState<String?>,
    pendingDeleteList: MutableState<TaskList?>,
) {
    // Keyed on scope, container, list and isLists, so the click lambda is rebuilt only when these
    // change; the MutableState holders are read through .value when the click runs.
    val onClick = remember(scope, container, list, isLists) {
        {
            scope.launch {
                try {
                    container.services.deleteTaskList(list.id)
                    reload(scope, isLists, container, lists, tags, errorMessage)
                } catch (e: Exception) {
                    errorMessage.value = e.message ?: "删除失败"
                }
            }
            // Runs as soon as launch returns, before the deletion finishes, so pendingDeleteList
            // is cleared even if the deletion later fails.
            pendingDeleteList.value = null
        }
    }
    Text(
        text = "删除",
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(8.dp),
        color = RED,
    )
}
