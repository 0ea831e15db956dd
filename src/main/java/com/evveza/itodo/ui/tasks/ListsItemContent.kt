/*
 * Draws one lazy-list row for a task list: its emoji icon, name, task count and a delete button.
 * The delete button removes nothing itself; it only writes this list into the shared deleteTarget
 * state, leaving any follow-up to code that reads that state.
 */
package com.evveza.itodo.ui.tasks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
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

@Composable
fun LazyItemScope.ListsItemContent(
    list: TaskList,
    deleteTarget: MutableState<TaskList?>,
) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        EmojiIcon(list.icon, list.name, size = 20)
        Spacer(Modifier.width(12.dp))
        // Weight 1f lets the name fill all leftover width, pushing the count and delete button to
        // the row's end.
        Text(list.name, modifier = Modifier.weight(1f), color = Ink, fontSize = 15.sp)
        // A null tasksCount is shown as 0.
        Text((list.tasksCount ?: 0).toString(), color = Color(0xFF9B9BA1), fontSize = 13.sp)
        IconButton(onClick = { deleteTarget.value = list }) {
            DeleteListIcon()
        }
    }
}
