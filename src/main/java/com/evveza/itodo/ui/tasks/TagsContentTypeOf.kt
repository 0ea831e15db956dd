/*
 * Turns a per-tag contentType function into an index-based one by reading items[index].
 */
package com.evveza.itodo.ui.tasks

import com.evveza.itodo.data.model.Tag

private class TagsContentTypeOf(
    private val contentType: (Tag) -> Any?,
    private val items: List<Tag>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
