/*
 * Groups task rows by priority text so that Kotlin grouping operations can tally tasks per
 * priority.
 */
package com.evveza.itodo.data.local

class TaskPriorityGrouping(
    private val source: Iterable<TaskRow>,
) : Grouping<TaskRow, String> {
    override fun sourceIterator(): Iterator<TaskRow> = source.iterator()
    override fun keyOf(element: TaskRow): String = element.priority.toString()
}
