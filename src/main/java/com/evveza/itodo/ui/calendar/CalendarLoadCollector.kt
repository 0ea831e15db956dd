/*
 * Each emitted Int is ignored and only triggers a reload of the calendar store.
 */
package com.evveza.itodo.ui.calendar

import kotlinx.coroutines.flow.FlowCollector

private class CalendarLoadCollector(private val store: CalendarStore) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        store.load()
    }
}
