package com.evveza.itodo.ui.calendar

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.Task

/**
 * Each item must be a Number holding a timestamp, or the cast throws. Lookup uses start of day, so
 * any time matches; days without tasks get an empty list.
 */
internal fun <T : Any> weekGridItemContent(
    items: List<T>,
    weekMap: Map<Long, List<Task>>,
    onTaskClick: (Task) -> Unit,
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val date = (item as Number).toLong()
    val day = DateUtil.startOfDay(date)
    val tasks = weekMap[day] ?: emptyList()
    WeekDayCard(
        date = date,
        tasks = tasks,
        isToday = DateUtil.isToday(date),
        onTaskClick = onTaskClick,
    )
}
