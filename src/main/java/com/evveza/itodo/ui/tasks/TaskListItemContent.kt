package com.evveza.itodo.ui.tasks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.evveza.itodo.data.model.Task
import com.evveza.itodo.vm.TaskStore

@Composable
private fun LazyItemScope.TaskListItemContent(
    index: Int,
    items: List<TaskListItem>,
    revealedTaskId: MutableState<String?>,
    editTask: MutableState<Task?>,
    deleteTask: MutableState<Task?>,
    store: TaskStore,
) {
    when (val item = items[index]) {
        is TaskListItem.Header -> DateGroupHeader(item.label)
        is TaskListItem.TaskItem -> {
            val task = item.task
            // The single shared id means revealing one row hides any other revealed row.
            val isRevealed = revealedTaskId.value == task.id
            // Keyed on task so each callback captures the current task instead of a stale one.
            val onReveal = remember(task) { { revealedTaskId.value = task.id } }
            // Clears only while this row still owns the reveal. A late hide cannot close another
            // row revealed meanwhile.
            val onHide = remember(task) { { if (revealedTaskId.value == task.id) revealedTaskId.value = null } }
            // Edit and delete close the swipe actions before setting their task.
            val onEdit = remember(task) { { revealedTaskId.value = null; editTask.value = task } }
            val onDelete = remember(task) { { revealedTaskId.value = null; deleteTask.value = task } }
            SwipeableTaskRow(
                isRevealed = isRevealed,
                onReveal = onReveal,
                onHide = onHide,
                onEdit = onEdit,
                onDelete = onDelete,
            ) {
                val onToggle = remember(store, task) { { store.toggle(task) } }
                // A tap on a revealed row only hides the actions; otherwise it opens the editor.
                val rowTap = remember(isRevealed, task) {
                    {
                        if (isRevealed) revealedTaskId.value = null
                        else editTask.value = task
                    }
                }
                TaskRow(
                    task = task,
                    onToggle = onToggle,
                    onClick = rowTap,
                )
            }
        }
    }
}
