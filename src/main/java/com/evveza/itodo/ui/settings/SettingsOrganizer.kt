/*
 * Shows a bottom sheet that manages either task lists or tags: a text field creates entries, a
 * lazy list shows them, and each row's close icon opens a confirmation dialog before deleting. All
 * displayed data lives in remembered MutableState holders that OrganizerSheet passes to reload.
 * reload fetches from container.services on a coroutine and overwrites the list for the active
 * mode. Every create and delete ends with a reload, so the shown list is replaced by what the
 * services return. Any failure stores its message in errorMessage, which is rendered under the
 * input row.
 */
package com.evveza.itodo.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evveza.itodo.AppContainer
import com.evveza.itodo.data.model.Tag
import com.evveza.itodo.data.model.TaskList
import com.evveza.itodo.ui.anniversary.TEXT_SECONDARY
import com.evveza.itodo.ui.theme.Neon
import com.evveza.itodo.ui.theme.Separator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrganizerSheet(kind: String, container: AppContainer, onDismiss: () -> Unit) {
    // Only the exact value "lists" selects task lists; any other kind string selects tags.
    val isLists = kind == "lists"
    // Both holders exist in either mode, but reload fills only the one matching isLists, and only
    // that one is displayed.
    val lists = remember { mutableStateOf<List<TaskList>>(emptyList()) }
    val tags = remember { mutableStateOf<List<Tag>>(emptyList()) }
    val draftName = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // A non-null value means a confirmation dialog is open for that item; resetting it to null
    // closes the dialog.
    var pendingDeleteList by remember { mutableStateOf<TaskList?>(null) }
    var pendingDeleteTag by remember { mutableStateOf<Tag?>(null) }

    // 用 rememberCoroutineScope（组合作用域）：删除、新建等操作不会随 LaunchedEffect 一起被取消。
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the first load runs once when the sheet enters composition, not on each
    // recomposition; reload launches its own coroutine on scope and returns at once.
    LaunchedEffect(Unit) { reload(scope, isLists, container, lists, tags, errorMessage) }

    ModalBottomSheet(onDismissRequest = onDismiss, shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp), containerColor = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            Text(if (isLists) "新建清单" else "新建标签", fontSize = 13.sp, color = TEXT_SECONDARY)
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = draftName.value, onValueChange = { draftName.value = it },
                    placeholder = { Text(if (isLists) "输入清单名" else "输入标签名", fontSize = 14.sp) },
                    singleLine = true, modifier = Modifier.weight(1f).padding(end = 10.dp),
                )
                // The name is trimmed, so "  Work " is sent as "Work", and a blank name is ignored
                // without any message. The draft is cleared only after creation succeeds, so a
                // failed name stays in the field.
                Box(Modifier.clip(RoundedCornerShape(10.dp)).background(Neon).clickable {
                    val name = draftName.value.trim()
                    if (name.isNotEmpty()) scope.launch {
                        try {
                            if (isLists) container.services.createTaskList(name) else container.services.createTag(name, null)
                            // reload starts another coroutine, so the refreshed list arrives after
                            // this block has already finished.
                            draftName.value = ""; reload(scope, isLists, container, lists, tags, errorMessage)
                        } catch (e: Exception) { errorMessage.value = e.message ?: "创建失败" }
                    }
                }.padding(horizontal = 16.dp, vertical = 10.dp)) { Text("添加", color = Color.Black, fontSize = 14.sp) }
            }
            // One shared slot holds load, create and delete errors alike; the latest failure
            // overwrites any earlier message.
            errorMessage.value?.let { Text(it, color = Color(0xFFFF6B6B), fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp)) }

            Text(if (isLists) "全部清单（点 × 删除）" else "现有标签（点 × 删除）", fontSize = 12.sp, color = TEXT_SECONDARY, modifier = Modifier.padding(top = 16.dp, bottom = 8.dp))
            LazyColumn(Modifier.fillMaxWidth()) {
                // Rows are built by index from the current state value, and each delete lambda
                // captures the item shown in that row when it was composed.
                if (isLists) items(lists.value.size) { idx ->
                    val item = lists.value[idx]
                    OrganizerRow(item.icon, item.name, item.tasksCount) { pendingDeleteList = item }
                    // Dividers go only between rows, so a list of three items gets two dividers.
                    if (idx < lists.value.lastIndex) HorizontalDivider(color = Separator)
                } else items(tags.value.size) { idx ->
                    val item = tags.value[idx]
                    // Tags pass no icon and no count, so those two columns render as empty text.
                    OrganizerRow(null, item.name, null) { pendingDeleteTag = item }
                    if (idx < tags.value.lastIndex) HorizontalDivider(color = Separator)
                }
            }
            Spacer(Modifier.height(32.dp))
        }
    }

    pendingDeleteList?.let { item ->
        AlertDialog(onDismissRequest = { pendingDeleteList = null }, title = { Text("删除清单「${item.name}」？") }, text = { Text("此操作无法撤销") }, confirmButton = {
            Text("删除", color = Color(0xFFFF6B6B), modifier = Modifier.clickable {
                // 乐观移除 + 显式 reload；后端失败 catch 后列表会回滚到 server 态
                lists.value = lists.value.filterNot { it.id == item.id }
                // The delete runs on the composition scope, and finally always reloads, whether
                // the delete succeeded or threw.
                scope.launch {
                    try { container.services.deleteTaskList(item.id) }
                    catch (e: Exception) { errorMessage.value = e.message ?: "删除失败" }
                    finally { reload(scope, isLists, container, lists, tags, errorMessage) }
                }
                // The dialog closes immediately, without waiting for the launched delete to
                // finish.
                pendingDeleteList = null
            }.padding(8.dp))
        }, dismissButton = { Text("取消", color = Neon, modifier = Modifier.clickable { pendingDeleteList = null }.padding(8.dp)) })
    }
    // Here the optimistic removal happens inside the coroutine, so the row disappears once the
    // coroutine starts rather than before the launch returns.
    pendingDeleteTag?.let { item ->
        AlertDialog(onDismissRequest = { pendingDeleteTag = null }, title = { Text("删除标签「${item.name}」？") }, text = { Text("此操作无法撤销") }, confirmButton = {
            Text("删除", color = RED, modifier = Modifier.clickable {
                // 乐观移除 + 显式 reload；后端失败 catch 后列表会回滚到 server 态
                scope.launch { tags.value = tags.value.filterNot { it.id == item.id }; try { container.services.deleteTag(item.id) } catch (e: Exception) { errorMessage.value = e.message ?: "删除失败" } finally { reload(scope, isLists, container, lists, tags, errorMessage) } }; pendingDeleteTag = null
            }.padding(8.dp))
        }, dismissButton = { Text("取消", color = Neon, modifier = Modifier.clickable { pendingDeleteTag = null }.padding(8.dp)) })
    }
}

/**
 * Fire-and-forget: it returns before loading finishes and writes only lists or tags, depending on
 * isLists. If the load throws, the current list is left as it was and the message is stored, or
 * "加载失败" if the exception has no message.
 */
internal fun reload(
    scope: CoroutineScope, isLists: Boolean, container: AppContainer,
    lists: MutableState<List<TaskList>>, tags: MutableState<List<Tag>>,
    errorMessage: MutableState<String?>,
) {
    scope.launch {
        try { if (isLists) lists.value = container.services.taskLists() else tags.value = container.services.tags() }
        catch (e: Exception) { errorMessage.value = e.message ?: "加载失败" }
    }
}

@Composable
internal fun OrganizerRow(icon: String?, name: String, count: Int?, onDelete: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Kept even when icon is null, so names stay in one column next to rows that have an
        // emoji.
        Text(icon ?: "", fontSize = 16.sp, modifier = Modifier.padding(end = 10.dp))
        // weight(1f) gives the name all leftover width, which keeps the count and close icon at
        // the right edge. A blank name such as "  " shows "未命名", and long names are cut to one
        // line with an ellipsis.
        Text(name.ifBlank { "未命名" }, fontSize = 15.sp, modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1)
        // A count of 3 shows "3 项"; a null count shows an empty string.
        Text(count?.let { "$it 项" } ?: "", color = TEXT_SECONDARY, fontSize = 13.sp, modifier = Modifier.padding(end = 8.dp))
        // clickable is applied before padding, so the tap area includes the 6dp padding around the
        // 18dp icon, 30dp across in total.
        Icon(Icons.Rounded.Close, contentDescription = "删除", tint = TEXT_SECONDARY, modifier = Modifier.clickable(onClick = onDelete).padding(6.dp).size(18.dp))
    }
}
