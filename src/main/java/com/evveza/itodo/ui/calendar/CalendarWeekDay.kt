package com.evveza.itodo.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.Task
import com.evveza.itodo.ui.theme.Neon

import java.util.Calendar

import kotlinx.coroutines.launch

private const val HOUR_HEIGHT = 50      // dp per hour in week view
private const val TIME_COL = 36         // dp width of the hour label column

@Composable
fun WeekTimelineView(
    store: CalendarStore,
    weekOffset: Int,
    selectedDate: Long,
    onWeekOffset: (Int) -> Unit,
    onSelectedChange: (Long) -> Unit,
    onTaskClick: (Task) -> Unit
) {
    val days    = remember(weekOffset) { weekDates(weekOffset) }
    val tasks   = store.tasks
    // Rebuilt when the week or the task list changes. The days are derived from weekOffset, so
    // that key covers them.
    val taskMap = remember(weekOffset, tasks) { weekTaskMap(store, days) }

    val allDayTasks = days.flatMap { day ->
        taskMap[DateUtil.startOfDay(day)]?.filter { it.isAllDay() } ?: emptyList()
    }

    val scrollState = rememberScrollState()

    // Scroll to 1 hour before now on first show
    val now = Calendar.getInstance()
    // The Unit key runs this only when the view enters composition, so a later week swipe keeps
    // the current scroll.
    LaunchedEffect(Unit) {
        // The hour before now is clamped, so at 00:xx the view scrolls to 0 rather than a negative
        // offset. At 14:30 the target is 13 * 50 = 650.
        val target = (now.get(Calendar.HOUR_OF_DAY) - 1).coerceIn(0, 23) * HOUR_HEIGHT
        launch { scrollState.animateScrollTo(target) }
    }

    val weekSwipeModifier = Modifier.fillMaxSize().horizontalSwipe(onPrev = { onWeekOffset(weekOffset - 1) }, onNext = { onWeekOffset(weekOffset + 1) })

    Column(modifier = weekSwipeModifier) {
        if (allDayTasks.isNotEmpty()) {
            AllDaySection(allDayTasks, onTaskClick)
        }
        WeekDayHeader(days, selectedDate, onSelectedChange)

        // Scrollable time grid
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(bottom = 90.dp)
        ) {
            // The height is 24 * 50 = 1200 dp, which matches the 24 hour rows so the time line and
            // the rows share one scale.
            Box(modifier = Modifier.fillMaxWidth().height((HOUR_HEIGHT * 24).dp)) {
                // Hour rows
                Column(modifier = Modifier.fillMaxSize()) {
                    for (hour in 0..23) {
                        Row(modifier = Modifier.fillMaxWidth().height(HOUR_HEIGHT.dp)) {
                            Text(
                                "%02d".format(hour),
                                color = Color(0xFF9B9BA1), fontSize = 11.sp,
                                textAlign = TextAlign.End,
                                modifier = Modifier
                                    .width(TIME_COL.dp).padding(end = 4.dp, top = 4.dp)
                            )
                            for (day in days) {
                                // A timed task appears only in the row of its start hour, whatever
                                // its length.
                                val slotTasks = (taskMap[DateUtil.startOfDay(day)] ?: emptyList())
                                    .filter { !it.isAllDay() && startHour(it) == hour }
                                val bg = if (DateUtil.isToday(day)) Neon.copy(alpha = .05f) else Color.Transparent
                                Column(
                                    modifier = Modifier.weight(1f).fillMaxSize().background(bg)
                                        .clickable { onSelectedChange(day) }
                                        .padding(horizontal = 1.dp, vertical = 1.dp),
                                    verticalArrangement = Arrangement.spacedBy(2.dp)
                                ) {
                                    // At most two chips per slot. Five tasks show two chips and
                                    // "+3".
                                    slotTasks.take(2).forEach { t ->
                                        EventChip(t, label = t.title.take(4))
                                    }
                                    if (slotTasks.size > 2)
                                        Text("+${slotTasks.size - 2}", color = Color(0xFF9B9BA1), fontSize = 9.sp)
                                }
                            }
                        }
                    }
                }

                // Current-time red line
                if (days.any { DateUtil.isToday(it) }) {
                    // Minutes since midnight, so the line sits inside the hour row. 14:30 gives
                    // 870, and 870 / 60 * 50 = 725 dp from the top of the grid.
                    val nowH = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
                    Box(modifier = Modifier
                        .padding(start = TIME_COL.dp)
                        .fillMaxWidth()
                        .offset(y = (nowH / 60f * HOUR_HEIGHT).dp)
                    ) {
                        Box(Modifier.fillMaxWidth().height(1.5.dp).background(Color(0xFFE5484D).copy(alpha = .85f)))
                    }
                }
            }
        }
    }
}
