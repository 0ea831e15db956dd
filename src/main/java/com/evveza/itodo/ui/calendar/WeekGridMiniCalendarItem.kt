package com.evveza.itodo.ui.calendar

import androidx.compose.foundation.lazy.grid.LazyGridScope

internal fun LazyGridScope.WeekGridMiniCalendarItem(
    selectedDate: Long,
    weekOffset: Int,
    onSelectedChange: (Long) -> Unit,
    onWeekOffset: (Int) -> Unit,
) {
    // Adds one grid item holding the mini calendar, with the default single-cell span.
    item {
        WeekMiniCalendar(selectedDate, weekOffset, onSelectedChange, onWeekOffset)
    }
}
