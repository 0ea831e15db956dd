/*
 * Renders the list row's trailing content by looking up the selected listId among the given lists.
 * A match shows that list's emoji icon and name. Otherwise it shows an inbox label in the fixed
 * color. The whole row is clickable and only raises showListPicker, so picking a list happens
 * outside this class.
 */
package com.evveza.itodo.ui.tasks

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evveza.itodo.data.model.TaskList
import com.evveza.itodo.ui.components.EmojiIcon
import com.evveza.itodo.ui.theme.Ink

/**
 * 选择清单行右侧内容 — 显示当前清单名，未匹配到清单时显示收件箱。
 */

internal class ListRowContent(
    private val lists: List<TaskList>,
    private val listId: MutableState<String?>,
    private val showListPicker: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Runs on every recomposition and subscribes to listId. A null listId, or an id missing
        // from lists, yields null; if ids repeat, the first match wins.
        val list = lists.firstOrNull { it.id == listId.value }
        Row(
            Modifier.clickable { showListPicker.value = true },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon, the 6dp gap and the name form one horizontal group, centred vertically by
            // the Row.
            if (list != null) {
                EmojiIcon(list.icon, list.name, 14)
                Spacer(Modifier.width(6.dp))
                Text(list.name, color = Ink, fontSize = 14.sp)
            } else {
                Text("收件箱", color = Color(0xFF9B9BA1), fontSize = 14.sp)
            }
        }
    }
}
