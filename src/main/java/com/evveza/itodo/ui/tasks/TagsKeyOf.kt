/*
 * Maps a list index to the key of the tag at that index.
 */
package com.evveza.itodo.ui.tasks

import com.evveza.itodo.data.model.Tag

private class TagsKeyOf(
    private val key: (Tag) -> Any,
    private val items: List<Tag>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
