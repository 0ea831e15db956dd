/*
 * Wraps a per-item content-type lambda as a lookup by list index.
 */
package com.evveza.itodo.ui.calendar

internal class WeekGridItemContentType<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {

    /**
     * Out-of-range indices throw from the list lookup.
     */
    override fun invoke(index: Int): Any? = items[index].let { item ->
        contentType(item)
    }
}
