package com.evveza.itodo.ui.tasks

import com.evveza.itodo.data.model.TaskList

/**
 * Turns a per-list key function into an index lookup; out-of-range indexes throw.
 */
private class ListsKeyOf(
    private val key: (TaskList) -> Any,
    private val items: List<TaskList>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
