/*
 * Supplies the bodies of the tag and list management sheets, plus their shared header, name input
 * and inline delete confirmation. Each manager reads its items from a TaskStore and creates new
 * entries through container.services on a coroutine scope. It then calls store.loadMetadata so the
 * shown items include the new entry, and deletes through the store after an inline confirm.
 * Whether the create form is open and which item is pending deletion are local Compose state, so
 * setting them adds those sections below the list and clearing them removes them. The list manager
 * gives LazyColumn index-based key and content-type lookups built from small callable classes.
 */
package com.evveza.itodo.ui.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.evveza.itodo.data.model.TaskList
import com.evveza.itodo.ui.components.EmojiIcon
import com.evveza.itodo.ui.components.EmojiPickerGrid
import com.evveza.itodo.ui.theme.OverdueRed
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evveza.itodo.AppContainer
import com.evveza.itodo.data.model.Tag
import com.evveza.itodo.ui.theme.Ink
import com.evveza.itodo.ui.theme.Neon
import com.evveza.itodo.vm.TaskStore

import kotlinx.coroutines.launch

@Composable
fun TagManagerSheet(
    container: AppContainer,
    store: TaskStore,
    onToast: (String) -> Unit,
) {
    // Launched work is cancelled when this sheet leaves the composition.
    val scope = rememberCoroutineScope()
    // showCreate and deleteTarget are independent, so the create form and the delete confirmation
    // can both appear below the list at the same time.
    var showCreate by remember { mutableStateOf(false) }
    var deleteTarget by remember { mutableStateOf<Tag?>(null) }

    ManagerHeader("管理标签", "新建标签") { showCreate = true }
    LazyColumn {
        // Rows get no key, so LazyColumn identifies them only by their position in store.tags.
        items(store.tags) { tag ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A stored 0x12345678 keeps its low 24 bits and draws as 0xFF345678; a null colour
                // falls back to Neon.
                Box(
                    Modifier
                        .size(10.dp)
                        .background(
                            // 标签颜色按 RGB 存储，强制不透明
                            tag.color?.let { Color((it and 0xFFFFFFL) or 0xFF000000L) } ?: Neon,
                            CircleShape,
                        )
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    "#${tag.name}",
                    modifier = Modifier.weight(1f),
                    color = Ink,
                    fontSize = 15.sp,
                )
                // A null count is shown as 0.
                Text(
                    (tag.taskCount ?: 0).toString(),
                    color = Color(0xFF9B9BA1),
                    fontSize = 13.sp,
                )
                // Tapping only records the tag in deleteTarget; nothing is deleted here.
                IconButton(onClick = { deleteTarget = tag }) {
                    Icon(Icons.Default.Delete, contentDescription = "删除")
                }
            }
        }
    }

    if (showCreate) {
        CreateTagSheet(
            onConfirm = { name ->
                scope.launch {
                    // The tag is created before loadMetadata so the reloaded tags include it; the
                    // sheet closes only on success, so after a failure it stays open for another
                    // try.
                    try {
                        container.services.createTag(name, null)
                        store.loadMetadata()
                        onToast("已创建标签「#$name」")
                        showCreate = false
                    } catch (e: Exception) {
                        // If loadMetadata throws, the tag already exists but this error is still
                        // shown.
                        onToast(e.message ?: "创建失败")
                    }
                }
            },
            onCancel = { showCreate = false },
        )
    }
    // Confirming clears deleteTarget right after calling store.deleteTag, without waiting for an
    // outcome, and this sheet shows no toast for deletions.
    deleteTarget?.let { tag ->
        ConfirmDelete("删除标签", "确定删除标签「#${tag.name}」吗？", { store.deleteTag(tag.id); deleteTarget = null }) { deleteTarget = null }
    }
}

@Composable
fun ListManagerSheet(
    container: AppContainer,
    store: TaskStore,
    onToast: (String) -> Unit,
) {
    // Unlike TagManagerSheet, the flags are held as MutableState objects, so showCreate can be
    // handed to createListAndReload and closed from there.
    val scope = rememberCoroutineScope()
    val showCreate = remember { mutableStateOf(false) }
    val deleteTarget = remember { mutableStateOf<TaskList?>(null) }
    // lists is read once per composition and shared by the item count, the key lookup and the
    // content-type lookup, so all three index the same list.
    val lists = store.taskLists

    ManagerHeader("管理清单", "新建清单") { showCreate.value = true }
    LazyColumn {
        // Keys are list ids, so rows keep their identity when the order changes; ListsNullLambda
        // gives every row the same null content type.
        items(lists.size, key = ListsKeyOf({ it.id }, lists), contentType = ListsContentTypeOf(ListsNullLambda, lists)) {
            // The row receives the deleteTarget state itself rather than a callback.
            ListsItemContent(lists[it], deleteTarget)
        }
    }

    if (showCreate.value) {
        // emoji is remembered inside the if, so it is dropped when the form closes, and each new
        // form starts at 📋.
        var emoji by remember { mutableStateOf("📋") }
        // The confirm lambda reads emoji when 创建 is tapped, so the latest pick from the grid is
        // the one sent.
        NameInputSheet("新建清单", "清单名称", { name ->
            scope.launch { createListAndReload(container, name, emoji, store, onToast, showCreate) }
        }, { showCreate.value = false }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("图标", color = Color(0xFF6B6B70), fontSize = 14.sp)
                Spacer(Modifier.width(12.dp))
                EmojiIcon(emoji, "", 22)
            }
            EmojiPickerGrid(emoji, { emoji = it }, Modifier.height(240.dp))
        }
    }
    deleteTarget.value?.let { list ->
        ConfirmDelete("删除清单", "确定删除清单「${list.name}」吗？", {
            store.deleteList(list.id); deleteTarget.value = null
        }) { deleteTarget.value = null }
    }
}

@Composable
fun DeleteListIcon() {
    Icon(Icons.Default.Delete, contentDescription = "删除")
}

@Composable
fun CreateTagSheet(onConfirm: (String) -> Unit, onCancel: () -> Unit) =
    NameInputSheet("新建标签", "标签名称", onConfirm, onCancel) {}

@Composable
private fun ManagerHeader(title: String, createLabel: String, onCreate: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = Ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        IconButton(onClick = onCreate) { Icon(Icons.Default.Add, contentDescription = createLabel, tint = Neon) }
    }
}

/** 面板内的名称输入；名称去掉首尾空白后为空时不能确认。 */
@Composable
private fun NameInputSheet(
    title: String,
    placeholder: String,
    onConfirm: (String) -> Unit,
    onCancel: () -> Unit,
    extra: @Composable ColumnScope.() -> Unit,
) {
    // name lives only while this input stays composed. Callers that hide it with an if get a fresh
    // empty name the next time it opens.
    var name by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), placeholder = { Text(placeholder) }, singleLine = true)
        extra()
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onCancel) { Text("取消") }
            // The confirm callback receives the trimmed name, and the button is disabled for blank
            // text. For example, "  a " is confirmed as "a", and "   " cannot be confirmed at all.
            TextButton(onClick = { onConfirm(name.trim()) }, enabled = name.isNotBlank()) { Text("创建") }
        }
    }
}

@Composable
private fun ConfirmDelete(title: String, message: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // This is an inline confirmation rather than a dialog: it renders in place below the list and
    // closes only through its own two buttons.
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(title, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(message, color = Color(0xFF6B6B70), fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDismiss) { Text("取消") }
            TextButton(onClick = onConfirm) { Text("删除", color = OverdueRed) }
        }
    }
}

/**
 * Turns a per-list key function into an index lookup; out-of-range indexes throw.
 */
private class ListsKeyOf(
    private val key: (TaskList) -> Any,
    private val items: List<TaskList>,
) : (Int) -> Any {
    /**
     * items is the list captured at construction, so each index resolves against that snapshot;
     * for example, index 2 yields the key of the third list.
     */
    override fun invoke(index: Int) = key(items[index])
}

/**
 * Turns a per-list content-type function into an index lookup; out-of-range indexes throw.
 */
private class ListsContentTypeOf(
    private val contentType: (TaskList) -> Any?,
    private val items: List<TaskList>,
) : (Int) -> Any? {
    /**
     * With ListsNullLambda as contentType, this returns null for every index in range.
     */
    override fun invoke(index: Int) = contentType(items[index])
}

/**
 * Maps any input to null; Nothing? lets it fill any nullable-result lambda slot.
 */
private object ListsNullLambda : (Any) -> Nothing? {
    override fun invoke(it: Any) = null
}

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
        // loadMetadata runs only after createTaskList returns, so the reloaded store.taskLists
        // include the new list. If the reload throws, the list already exists, yet the error toast
        // is shown and the form stays open.
        container.services.createTaskList(name, icon)
        store.loadMetadata()
        onToast("已创建清单「$name」")
        showCreate.value = false
    } catch (e: Exception) { onToast(e.message ?: "创建失败") }
}
