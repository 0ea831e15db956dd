package com.evveza.itodo.ui.tasks

import androidx.compose.foundation.background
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
    var showCreate by remember { mutableStateOf(false) }
    var deleteTarget by remember { mutableStateOf<Tag?>(null) }

    LazyColumn {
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
                    Icon(Icons.Default.Delete, contentDescription = null)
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
}
