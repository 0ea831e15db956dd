package com.evveza.itodo.ui.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.Task
import java.util.Calendar
import java.util.HashMap

private fun startHour(task: Task): Int {
	// Returns -1, outside the 0..23 hour range, when the task has no due time. The hour uses the
	// default time zone.
	val due = task.dueMillis ?: return -1
	return Calendar.getInstance().apply { timeInMillis = due }.get(Calendar.HOUR_OF_DAY)
}

// Groups the store's tasks by start of day for the given week, leaving out days without tasks.
fun weekTaskMap(store: CalendarStore, week: List<Long>): Map<Long, List<Task>> {
	val map = HashMap<Long, List<Task>>()
	week.forEach { day ->
		val start = DateUtil.startOfDay(day)
		val list = store.tasks.dayTasks(start)
		if (list.isNotEmpty()) map[start] = list
	}
	return map
}

@Composable
fun WeekGridView(
	store: CalendarStore,
	weekOffset: Int,
	selected: Long,
	onWeekOffset: (Int) -> Unit,
	onSelectedChange: (Long) -> Unit,
	onTaskClick: (Task) -> Unit,
) {
	val dates = remember(weekOffset) { weekDates(weekOffset) }
	// remember compares its keys with equals, so this is rebuilt only when weekOffset or
	// store.tasks changes that way.
	val taskMap = remember(weekOffset, store.tasks) { weekTaskMap(store, dates) }

	// Swiping left moves one week forward and swiping right moves one week back.
	Column(
		modifier = Modifier
			.fillMaxSize()
			.horizontalSwipe(
				onSwipeLeft = { onWeekOffset(weekOffset + 1) },
				onSwipeRight = { onWeekOffset(weekOffset - 1) },
			),
		verticalArrangement = Arrangement.Top,
	) {
		LazyVerticalGrid(
			columns = GridCells.Fixed(2),
			modifier = Modifier.fillMaxSize(),
			contentPadding = PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 96.dp),
			verticalArrangement = Arrangement.spacedBy(10.dp),
			horizontalArrangement = Arrangement.spacedBy(10.dp),
		) {
			item {
				DayHeader(
					selected = selected,
					weekOffset = weekOffset,
					onWeekOffset = onWeekOffset,
					onSelectedChange = onSelectedChange,
				)
			}
			// taskMap keys are normalised with DateUtil.startOfDay, so this lookup finds tasks
			// only when the entries of dates are already start-of-day values. Days with no tasks
			// get an empty list.
			items(dates) { day ->
				DayCell(day, taskMap[day].orEmpty(), onTaskClick)
			}
		}
	}
}
