package com.evveza.itodo.ui.tasks

import com.evveza.itodo.data.model.TaskList

/**
 * Turns a per-list content-type function into an index lookup; out-of-range indexes throw.
 */
private class ListsContentTypeOf(
    private val contentType: (TaskList) -> Any?,
    private val items: List<TaskList>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
