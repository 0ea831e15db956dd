package com.evveza.itodo.ui.tasks

/** Maps a list index to the key computed for the item at that index. */
private class ItemKeyLambda(
    private val key: (TaskListItem) -> Any,
    private val items: List<TaskListItem>,
) : (Int) -> Any {
    /**
     * The index must fall within items, or list access throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
