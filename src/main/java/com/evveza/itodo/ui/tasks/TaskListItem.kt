package com.evveza.itodo.ui.tasks

import com.evveza.itodo.data.model.Task

private sealed class TaskListItem(val key: String) {
    /**
     * The index keeps keys distinct when two headers share a label.
     */
    class Header(val label: String, index: Int) : TaskListItem("h${index}_$label")

    class TaskItem(val task: Task) : TaskListItem(task.id)
}
