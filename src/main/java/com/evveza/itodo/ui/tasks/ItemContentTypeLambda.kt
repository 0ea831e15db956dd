package com.evveza.itodo.ui.tasks

private class ItemContentTypeLambda(
    private val contentType: (TaskListItem) -> Any?,
    private val items: List<TaskListItem>,
) : (Int) -> Any? {
    /**
     * The index must fall within items. A null type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
