/*
 * Draws a panel for managing either task lists or tags, picked by isLists, from MutableState
 * objects supplied by the caller. The composable reads these states to show a name field, an
 * optional error line and a scrollable list of items. It writes to them when the user types, adds
 * an item or taps a row. Adding trims the name, clears the field and launches submitNewItem in the
 * given scope. submitNewItem calls the matching create service and then reload, and turns any
 * exception into the error text. Tapping a row only records that item as pending deletion.
 */
package com.evveza.itodo.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evveza.itodo.AppContainer
import com.evveza.itodo.data.model.Tag
import com.evveza.itodo.data.model.TaskList
import com.evveza.itodo.ui.theme.Neon

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The class owns no state of its own, so any other reader of these MutableStates sees the same
 * field text, error text and pending items.
 */
class OrganizerSheetContent(
    private val isLists: Boolean,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val newName: MutableState<String>,
    private val lists: MutableState<List<TaskList>>,
    private val tags: MutableState<List<Tag>>,
    private val errorMessage: MutableState<String?>,
    private val pendingDeleteList: MutableState<TaskList?>,
    private val pendingDeleteTag: MutableState<Tag?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
            Text(if (isLists) "管理清单" else "管理标签", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = newName.value,
                    onValueChange = { newName.value = it },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    placeholder = { Text(if (isLists) "新清单名称" else "新标签名称") }
                )
                Spacer(Modifier.padding(start = 8.dp))
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .background(
                            if (newName.value.isBlank()) Neon.copy(alpha = 0.4f) else Neon,
                            RoundedCornerShape(10.dp)
                        )
                        .clickable(enabled = newName.value.isNotBlank()) {
                            // The trimmed name is captured before the field is cleared, so the
                            // coroutine gets "Work" from " Work " rather than the empty field.
                            val name = newName.value.trim()
                            newName.value = ""
                            // This path does not clear errorMessage, so an earlier error stays on
                            // screen unless later code overwrites it.
                            scope.launch { submitNewItem(isLists, container, name, scope, lists, tags, errorMessage) }
                        }
                        .padding(10.dp)
                ) {
                    Icon(Icons.Rounded.Add, "添加", modifier = Modifier.size(22.dp), tint = Color.White)
                }
            }
            errorMessage.value?.let { msg ->
                Spacer(Modifier.height(6.dp))
                Text(msg, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }
            Spacer(Modifier.height(12.dp))
            // The fixed 320dp height bounds the lazy list, which could not be measured with
            // unbounded height inside this Column.
            LazyColumn(Modifier.height(320.dp)) {
                if (isLists) {
                    val list = lists.value
                    // Keying rows by id lets Compose keep each row's identity when reload replaces
                    // the list; ids must be unique or LazyColumn throws.
                    items(list.size, key = { index -> list[index].id }) { index ->
                        TaskListRow(list, pendingDeleteList, index)
                    }
                } else {
                    val list = tags.value
                    items(list.size, key = { index -> list[index].id }) { index ->
                        TagRow(list, pendingDeleteTag, index)
                    }
                }
            }
        }
    }
}

private suspend fun submitNewItem(
    isLists: Boolean,
    container: AppContainer,
    name: String,
    scope: CoroutineScope,
    lists: MutableState<List<TaskList>>,
    tags: MutableState<List<Tag>>,
    errorMessage: MutableState<String?>,
) {
    try {
        if (isLists) container.services.createTaskList(name) else container.services.createTag(name, null)
        // reload runs only when the create call returned without throwing.
        reload(scope, isLists, container, lists, tags, errorMessage)
    } catch (e: Exception) {
        // A null exception message falls back to a fixed creation-failed text.
        errorMessage.value = e.message ?: "创建失败"
    }
}

@Composable
private fun TaskListRow(list: List<TaskList>, pendingDelete: MutableState<TaskList?>, index: Int) {
    val item = list[index]
    // Lists pass their icon and task count, while TagRow passes null for both, so the same
    // OrganizerRow serves both kinds.
    OrganizerRow(item.icon, item.name, item.tasksCount) { pendingDelete.value = item }
}

@Composable
private fun TagRow(list: List<Tag>, pendingDelete: MutableState<Tag?>, index: Int) {
    val item = list[index]
    OrganizerRow(null, item.name, null) { pendingDelete.value = item }
}
