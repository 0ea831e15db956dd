/*
 * Draws the calendar's week timeline, two-column week grid, mini month calendar and single-day
 * timeline as Compose UI from the tasks held by a CalendarStore. Tasks are grouped per day, keyed
 * by start of day, by dayTasks and weekTaskMap; each view then splits them into all-day tasks and
 * tasks placed by the hour of their dueMillis. Week offset, selected date and picker state come
 * from the caller, and every swipe or tap goes back up through callbacks. The views keep only
 * their scroll position, plus the picker's shown month in the day view. HOUR_HEIGHT and TIME_COL
 * are shared, so the hour rows, day columns and current-time line of the week view stay lined up.
 */
package com.evveza.itodo.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.Task
import com.evveza.itodo.data.model.dueMillis
import com.evveza.itodo.ui.tasks.CircleCheckbox
import com.evveza.itodo.ui.tasks.MonthGrid
import com.evveza.itodo.ui.theme.Ink
import com.evveza.itodo.ui.theme.Neon
import java.util.Calendar
import java.util.HashMap
import kotlin.math.max
import kotlinx.coroutines.launch

/**
 * The week grid is 24 × 50 = 1200 dp tall, and both the hour rows and the current-time line's
 * offset are derived from this value.
 */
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
    // Rebuilt only when weekOffset changes, so the same seven day values are kept across
    // recompositions within a week.
    val days    = remember(weekOffset) { weekDates(weekOffset) }
    val tasks   = store.tasks
    // Recomputed when weekOffset or the store's tasks value changes; days with no tasks have no
    // key, so every lookup below falls back to an empty list.
    val taskMap = remember(weekOffset, tasks) { weekTaskMap(store, days) }

    // All-day tasks from every day of the week are joined into one list in day order, and that
    // list feeds the single strip above the header.
    val allDayTasks = days.flatMap { day ->
        taskMap[DateUtil.startOfDay(day)]?.filter { isAllDay(it) } ?: emptyList()
    }

    val scrollState = rememberScrollState()

    // Scroll to 1 hour before now on first show
    val now = Calendar.getInstance()
    // The Unit key means this runs once when the view enters composition, not again when the week
    // changes. At 09:30 the target is (9 − 1) × 50 = 400, and at 00:xx the −1 is clamped to 0.
    LaunchedEffect(Unit) {
        val target = (now.get(Calendar.HOUR_OF_DAY) - 1).coerceIn(0, 23) * HOUR_HEIGHT
        launch { scrollState.animateScrollTo(target) }
    }

    // A right swipe moves to the previous week and a left swipe to the next, each by exactly one
    // step of the offset.
    val weekSwipeModifier = Modifier.fillMaxSize().horizontalSwipe(onSwipeRight = { onWeekOffset(weekOffset - 1) }, onSwipeLeft = { onWeekOffset(weekOffset + 1) })

    Column(modifier = weekSwipeModifier) {
        // The strip is left out when the week has no all-day tasks, so the header and grid move up
        // in that case.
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
            // The box height is fixed at 24 × HOUR_HEIGHT so that the current-time line can be
            // placed with an absolute offset over the hour rows.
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
                            // Each day column takes an equal weight-1 share of the width left
                            // after the TIME_COL label.
                            for (day in days) {
                                // Tasks are filtered again for every hour and day cell, 24 × 7
                                // times. A timed task shows only in the row of its start hour,
                                // whatever its length.
                                val slotTasks = (taskMap[DateUtil.startOfDay(day)] ?: emptyList())
                                    .filter { !isAllDay(it) && startHour(it) == hour }
                                // Only today's column is tinted, and each of its hour cells is
                                // tinted separately.
                                val bg = if (DateUtil.isToday(day)) Neon.copy(alpha = .05f) else Color.Transparent
                                // Tapping any hour cell selects that cell's day; the hour itself
                                // is not passed on.
                                Column(
                                    modifier = Modifier.weight(1f).fillMaxSize().background(bg)
                                        .clickable { onSelectedChange(day) }
                                        .padding(horizontal = 1.dp, vertical = 1.dp),
                                    verticalArrangement = Arrangement.spacedBy(2.dp)
                                ) {
                                    // A cell shows at most two chips, each labelled with the first
                                    // four characters of the title. Five tasks give two chips and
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
                    // now is read during composition, so the line moves only when the view
                    // recomposes; it has no timer of its own.
                    val nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
                    // The line starts after the label column and spans all seven days. At 13:30,
                    // 810 / 60 × 50 gives a 675 dp offset.
                    Box(modifier = Modifier
                        .padding(start = TIME_COL.dp)
                        .fillMaxWidth()
                        .offset(y = (nowMinutes / 60f * HOUR_HEIGHT).dp)
                    ) {
                        Box(Modifier.fillMaxWidth().height(1.5.dp).background(Color(0xFFE5484D).copy(alpha = .85f)))
                    }
                }
            }
        }
    }
}

/**
 * Returns −1 for a task without a due time, which lies outside 0..23. Such a task therefore
 * matches no hour slot and is not drawn in the week timeline.
 */
private fun startHour(task: Task): Int {
	val due = task.dueMillis ?: return -1
	return Calendar.getInstance().apply { timeInMillis = due }.get(Calendar.HOUR_OF_DAY)
}

// Groups the store's tasks by start of day for the given week, leaving out days without tasks.
fun weekTaskMap(store: CalendarStore, week: List<Long>): Map<Long, List<Task>> {
	val map = HashMap<Long, List<Task>>()
	week.forEach { day ->
		val start = DateUtil.startOfDay(day)
		val list = dayTasks(store.tasks, start)
		// Only non-empty days are stored, which keeps the map sparse, so callers must supply their
		// own empty default.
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
	// The grid remembers its dates and task map under the same keys as WeekTimelineView, so it
	// also refreshes on a week change or a new tasks value.
	val dates = remember(weekOffset) { weekDates(weekOffset) }
	val taskMap = remember(weekOffset, store.tasks) { weekTaskMap(store, dates) }

	Column(
		modifier = Modifier
			.fillMaxSize()
			.horizontalSwipe(
				onSwipeLeft = { onWeekOffset(weekOffset + 1) },
				onSwipeRight = { onWeekOffset(weekOffset - 1) },
			),
		verticalArrangement = Arrangement.Top,
	) {
		// The mini calendar is added as the first item, so it fills the first cell and the seven
		// days fill the next seven. That makes eight cells in four rows of two.
		LazyVerticalGrid(
			columns = GridCells.Fixed(2),
			modifier = Modifier.fillMaxSize(),
			contentPadding = PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 96.dp),
			verticalArrangement = Arrangement.spacedBy(10.dp),
			horizontalArrangement = Arrangement.spacedBy(10.dp),
		) {
			WeekGridMiniCalendarItem(
				selectedDate = selected,
				weekOffset = weekOffset,
				onSelectedChange = onSelectedChange,
				onWeekOffset = onWeekOffset,
			)
			// Each day is looked up by its start of day; days with no tasks get an empty list.
			items(dates.size, itemContent = weekGridItemContent(dates, taskMap, onTaskClick))
		}
	}
}

// Mini week calendar: draws the weekday labels and one row of day numbers per week
// of the month that contains the current week.
@Composable
private fun WeekMiniCalendar(
    selectedDate: Long,
    weekOffset: Int,
    onDaySelected: (Long) -> Unit,
    onWeekChanged: (Int) -> Unit
) {
    // The month shown is the one that contains the displayed week's first day, not the selected
    // date's month.
    val monday = weekStart(weekOffset)
    val calendar = Calendar.getInstance().apply { timeInMillis = monday }
    val dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
    // Steps back dayOfMonth − 1 days to reach the 1st of that month; if the week begins on the
    // 17th, it steps back 16 days.
    val currentMonthStart = DateUtil.addDays(monday, -(dayOfMonth - 1))
    // Gives the offset of the week that holds the 1st, even when the 1st is not that week's first
    // day, because weekOffsetOf rounds down.
    val startWeekOffset = weekOffsetOf(currentMonthStart)
    // Exactly five consecutive weeks are built from that offset onward.
    val monthlyWeeks = (0..4).map { offset -> weekDates(startWeekOffset + offset) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF3F3F5), RoundedCornerShape(12.dp))
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The month label comes from the displayed week's first day, even if some rows also show
        // days of the next or previous month.
        Text(
            text = format("M月", monday),
            color = Ink,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(2.dp))
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Each label takes a weight-1 cell, the same as each day number below, so the columns
            // line up.
            WeekdayLabels.forEach { label ->
                Text(
                    text = label,
                    color = Color(0xFFB4B4BA),
                    fontSize = 8.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f)
                )
            }
        }

        // A row is highlighted only if it holds the selected day and is also the displayed week.
        // The contains test compares against the selected day's start, so it matches only when
        // weekDates gives start-of-day values.
        monthlyWeeks.forEach { week ->
            val isSelectedWeek = week.contains(DateUtil.startOfDay(selectedDate)) &&
                DateUtil.isSameDay(weekStart(weekOffsetOf(week.first())), monday)
            // The click handler is rebuilt whenever the week, a callback or selectedDate changes,
            // so it never holds an old selected date.
            val onWeekClick = remember(week, onWeekChanged, onDaySelected, selectedDate) {
                { weekMiniCalendarSelect(week, onDaySelected, onWeekChanged, selectedDate) }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        if (isSelectedWeek) Neon.copy(alpha = 0.12f) else Color.Transparent,
                        RoundedCornerShape(6.dp)
                    )
                    .clickable(onClick = onWeekClick),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                week.forEach { date ->
                    val dayCalendar = Calendar.getInstance().apply { timeInMillis = date }
                    val dayText = dayCalendar.get(Calendar.DAY_OF_MONTH).toString()
                    // Only today is shown dark and bold; the selected day gets no mark of its own
                    // inside the mini calendar.
                    val isToday = DateUtil.isToday(date)
                    Text(
                        text = dayText,
                        color = Color(if (isToday) 0xFF1A1A1E else 0xFF9B9BA1),
                        fontSize = 9.sp,
                        fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

// Number of whole weeks between the current week's start and the given Monday.
private fun weekOffsetOf(
    monday: Long
): Int {
    // The day difference is rounded to the nearest whole day, so a gap an hour short or long, as
    // across a daylight-saving change, still counts as whole days.
    val currentWeekStart = weekStart(0)
    // Rounds down, so 14 days ahead gives 2, and 10 days back gives -2.
    val diffDays = Math.round((DateUtil.startOfDay(monday) - currentWeekStart) / 86_400_000.0).toInt()
    return Math.floorDiv(diffDays, 7)
}

@Composable
private fun WeekDayHeader(
    weekDays: List<Long>,
    focusedDay: Long,
    onDaySelected: (Long) -> Unit
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFFAFAFA))
    ) {
        // Time column spacer
        Spacer(modifier = Modifier.width(TIME_COL.dp))

        // The header uses one weight-1 column per day after a TIME_COL spacer, the same layout as
        // the grid rows, so each label sits above its column.
        weekDays.forEach { dayMillis ->
            val isToday = DateUtil.isToday(dayMillis)
            // isFocused compares calendar days only, so any time within the selected day counts as
            // a match.
            val isFocused = DateUtil.isSameDay(dayMillis, focusedDay)

            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = { onDaySelected(dayMillis) })
                    .padding(vertical = 8.dp)
            ) {
                // Weekday label
                Text(
                    text = WeekdayLabels[(DateUtil.weekday(dayMillis) + 5) % 7],
                    color = when {
                        // Today's colour is checked first, so a weekend day that is today shows
                        // Neon rather than ChipOrange.
                        isToday -> Neon
                        DateUtil.isWeekend(dayMillis) -> ChipOrange
                        else -> Color(0xFF9B9BA1)
                    },
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.height(4.dp))

                // Day number
                val calendar = Calendar.getInstance().apply { timeInMillis = dayMillis }
                val day = calendar.get(Calendar.DAY_OF_MONTH)
                Text(
                    text = day.toString(),
                    color = if (isToday) Color.White else Color(0xFF1A1A1E),
                    fontSize = 15.sp,
                    fontWeight = if (isToday) FontWeight.Bold else FontWeight.SemiBold,
                    modifier = Modifier
                        .size(28.dp)
                        .background(
                            color = when {
                                // Today gets a solid Neon circle with white text. A focused day
                                // that is not today gets a faint fill and a Neon border. If today
                                // is also focused, only today's style appears, because the border
                                // needs !isToday.
                                isToday -> Neon
                                isFocused -> Neon.copy(alpha = 0.08f)
                                else -> Color.Transparent
                            },
                            shape = CircleShape
                        )
                        .border(
                            width = if (isFocused && !isToday) 1.5.dp else 0.dp,
                            color = if (isFocused && !isToday) Neon else Color.Transparent,
                            shape = CircleShape
                        )
                        .wrapContentSize(Alignment.Center)
                )
            }
        }
    }
}

// ═══════════════════════════════════════════════════════
// ALL-DAY SECTION
// ═══════════════════════════════════════════════════════

@Composable
fun AllDaySection(
    tasks: List<Task>,
    onTaskClick: (Task) -> Unit
) {
    // Used by both the week and day views. Its chips scroll sideways instead of wrapping.
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Only the first AllDayDisplayLimit tasks become chips. With nine tasks, six chips are
        // shown and the count item reads "+3".
        AllDayItemContent(tasks.take(AllDayDisplayLimit), onTaskClick)
        // Overflow chip when there are more than six tasks
        if (tasks.size > AllDayDisplayLimit) {
            AllDayOverflowCount(tasks)
        }
    }
}

/** 日视图:可选日期 + 全天区 + 0-23 时间网格。 */
@Composable
fun DayTimelineView(
    store: CalendarStore,
    dateMillis: Long,
    showPicker: Boolean,
    pickerMonth: Int,
    onTogglePicker: () -> Unit,
    onPickDate: (Long) -> Unit,
    onSelectedChange: (Long) -> Unit,
    onTaskClick: (Task) -> Unit,
    onToggle: (Task) -> Unit,
) {
    // The day's tasks are recomputed only when the date or the store's tasks value changes. The
    // all-day and timed splits below are then rebuilt on each recomposition.
    val tasks = remember(dateMillis, store.tasks) { dayTasks(store.tasks, dateMillis) }
    val allDay = tasks.filter { isAllDay(it) }
    val timed = tasks.filter { !isAllDay(it) }
    val scroll = rememberScrollState()

    // A right swipe goes to the previous day and a left swipe to the next, by whole days from the
    // shown date.
    Column(
        Modifier
            .fillMaxSize()
            .horizontalSwipe(onSwipeRight = { onSelectedChange(DateUtil.addDays(dateMillis, -1)) },
                onSwipeLeft = { onSelectedChange(DateUtil.addDays(dateMillis, 1)) }),
    ) {
        // 可选日期
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onTogglePicker)
                .padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(dayTitle(dateMillis), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            if (DateUtil.isToday(dateMillis)) {
                Spacer(Modifier.width(6.dp))
                Text("今天", color = Neon, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.width(4.dp)); Text("▾", color = Color(0xFF9B9BA1), fontSize = 12.sp)
        }
        // The picker's arrows step its own month, which starts again from pickerMonth on each opening.
        var shownMonth by remember(pickerMonth, showPicker) { mutableIntStateOf(pickerMonth) }
        // Choosing a date goes straight to onPickDate; arrow steps only change shownMonth and
        // never the shown date.
        if (showPicker) MonthGrid(shownMonth, dateMillis, { shownMonth = it }, onPickDate)
        // 全天区
        if (allDay.isNotEmpty()) AllDaySection(allDay, onTaskClick)
        // 时间网格：0:00–24:00 一次性展示
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(bottom = 90.dp)) {
                // The grid is 1440 dp tall with 24 equal rows of 60 dp, one dp per minute of the
                // day. Task blocks and the current-time line therefore use minutes directly as
                // their dp offset.
                Box(Modifier.fillMaxWidth().height(1440.dp)) {
                    Column(Modifier.fillMaxSize()) {
                        for (i in 0..23) {
                            // weight(1f) splits the 1440 dp evenly, so each row is 60 dp without
                            // stating a height.
                            Row(Modifier.weight(1f).fillMaxWidth(), verticalAlignment = Alignment.Top) {
                                Text(String.format("%02d:00", i),
                                    fontSize = 12.sp,
                                    color = Color(0xFF9B9BA1),
                                    modifier = Modifier.width(52.dp).padding(start = 8.dp, top = 2.dp))
                                Box(
                                    Modifier.weight(1f).fillMaxSize()
                                        .border(0.5.dp, Color(0x14808080))
                                )
                            }
                        }
                    }
                    // 时段任务块（按 dueMillis 分钟偏移垂直定位；缺时间则跳过）
                    val sorted = timed.sortedBy { it.dueMillis ?: Long.MAX_VALUE }
                    // Holds the bottom edge, in minutes or dp, of the last block drawn. Starting
                    // at 0 means even a 00:00 task is drawn at 2.
                    var prevEnd = 0f
                    // Tasks without dueMillis sort last, through Long.MAX_VALUE, and are then
                    // skipped by the early return below.
                    sorted.forEach { t ->
                        val mins = t.dueMillis?.let { ms ->
                            val c = Calendar.getInstance().apply { timeInMillis = ms }
                            (c[Calendar.HOUR_OF_DAY] * 60 + c[Calendar.MINUTE]).toFloat()
                        } ?: return@forEach
                        // 同时段任务向下排开，留 2 分钟间隔避免重叠
                        val nudged = max(mins, prevEnd + 2f)
                        // A block that would start at minute 1420 or later, whether from its own
                        // time or after being pushed down, is not drawn at all.
                        if (nudged >= 24 * 60 - 20) return@forEach
                        // Each block is given 32 units of height. For tasks at 9:00 and 9:10, the
                        // first sits at 540 and sets prevEnd to 572, and the second sits at
                        // max(550, 574) = 574.
                        prevEnd = nudged + 32f
                        // The 60 dp start padding clears the 52 dp hour label column.
                        Box(
                            Modifier.padding(start = 60.dp, end = 8.dp)
                                .fillMaxWidth()
                                .offset(y = nudged.dp),
                        ) {
                            Row(
                                Modifier.fillMaxWidth()
                                    .background(eventColor(t).copy(alpha = 0.14f))
                                    .clickable { onTaskClick(t) }
                                    .padding(horizontal = 10.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The checkbox calls onToggle on its own, apart from the row's
                                // click, which opens the task.
                                CircleCheckbox(done = t.isCompleted, onToggle = { onToggle(t) })
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    t.title,
                                    fontSize = 13.sp,
                                    maxLines = 2,
                                    color = if (t.isCompleted) Color(0xFF9B9BA1) else Color(0xFF1A1A1E),
                                    textDecoration = if (t.isCompleted) TextDecoration.LineThrough else null,
                                )
                            }
                        }
                    }
                    // 当前时间红线
                    if (DateUtil.isToday(dateMillis)) {
                        val now = Calendar.getInstance()
                        val nm = now[Calendar.HOUR_OF_DAY] * 60 + now[Calendar.MINUTE]
                        // The line is placed at one dp per minute, the same scale as the task
                        // blocks; at 13:30 that is 810 dp.
                        Row(
                            Modifier.fillMaxWidth().offset(y = nm.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(Modifier.size(7.dp).background(Color(0xFFE5484D), CircleShape))
                            Box(
                                Modifier.weight(1f).height(1.5.dp)
                                    .background(Color(0xFFE5484D).copy(alpha = 0.8f))
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shared by the chip list and the overflow count, so both use the same cut-off.
 */
internal const val AllDayDisplayLimit = 6

internal fun LazyListScope.AllDayItemContent(
    items: List<Task>,
    onTaskClick: (Task) -> Unit,
) {
    // Each task becomes its own lazy item whose colours come from eventColor. A completed task is
    // greyed and struck through, and its title is kept to one line.
    items(items) { task ->
        val color = eventColor(task)
        Box(
            modifier = Modifier
                .background(
                    color = color.copy(alpha = 0.12f),
                    shape = RoundedCornerShape(8.dp),
                )
                .border(
                    width = 0.5.dp,
                    color = color.copy(alpha = 0.20f),
                    shape = RoundedCornerShape(8.dp),
                )
                .clickable { onTaskClick(task) }
                .padding(horizontal = 10.dp, vertical = 7.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(color, CircleShape),
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = task.title,
                    color = Color(if (task.isCompleted) 0xFF9B9BA1 else 0xFF1A1A1E),
                    fontSize = 12.sp,
                    textDecoration = if (task.isCompleted) TextDecoration.LineThrough else null,
                    maxLines = 1,
                )
            }
        }
    }
}

// Shows how many all-day tasks exceed the display limit.
internal fun LazyListScope.AllDayOverflowCount(tasks: List<Task>) {
    // Called only when the list is longer than the limit, so the count shown is always at least 1.
    item {
        Text(
            text = "+${tasks.size - AllDayDisplayLimit}",
            color = Color(0xFF9B9BA1),
            fontSize = 12.sp,
            modifier = Modifier.padding(vertical = 8.dp),
        )
    }
}

/**
 * Lookup uses start of day, so any time matches; days without tasks get an empty list.
 */
internal fun weekGridItemContent(
    items: List<Long>,
    weekMap: Map<Long, List<Task>>,
    onTaskClick: (Task) -> Unit,
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val date = items[index]
    val day = DateUtil.startOfDay(date)
    val tasks = weekMap[day] ?: emptyList()
    WeekDayCard(
        date = date,
        tasks = tasks,
        isToday = DateUtil.isToday(date),
        onTaskClick = onTaskClick,
    )
}

/**
 * Adds a single grid item with no span, so the mini calendar takes one cell of the two-column
 * grid.
 */
internal fun LazyGridScope.WeekGridMiniCalendarItem(
    selectedDate: Long,
    weekOffset: Int,
    onSelectedChange: (Long) -> Unit,
    onWeekOffset: (Int) -> Unit,
) {
    item {
        WeekMiniCalendar(selectedDate, weekOffset, onSelectedChange, onWeekOffset)
    }
}

// 7 天网格中的一天：日期标题 + 当天任务色块，点色块打开任务。
@Composable
private fun WeekDayCard(date: Long, tasks: List<Task>, isToday: Boolean, onTaskClick: (Task) -> Unit) {
    // Cards have a fixed 140 dp height whatever their task count, which is why only four chips are
    // drawn.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(140.dp)
            .background(if (isToday) Neon.copy(alpha = 0.08f) else Color(0xFFF3F3F5), RoundedCornerShape(12.dp))
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(dayTitle(date), color = if (isToday) Neon else Color(0xFF1A1A1E), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        // All-day and timed tasks are listed together in dayTasks order with full titles; each
        // chip opens its task on tap.
        tasks.take(4).forEach { t ->
            Box(Modifier.clickable { onTaskClick(t) }) { EventChip(t, label = t.title) }
        }
        // Six tasks give four chips and "+2".
        if (tasks.size > 4) Text("+${tasks.size - 4}", color = Color(0xFF9B9BA1), fontSize = 9.sp)
    }
}

// 点迷你月历的一周：切到该周，并选中该周里与原选中日同一星期几的那天。
private fun weekMiniCalendarSelect(week: List<Long>, onDaySelected: (Long) -> Unit, onWeekChanged: (Int) -> Unit, selectedDate: Long) {
    // The week changes first and the day is selected second, so the caller receives the new week
    // before the new date.
    onWeekChanged(weekOffsetOf(week.first()))
    // The day keeps its position within the week. With weekday values where 2 maps to (2 + 5) % 7
    // = 0 and 1 maps to 6, a selected day with value 2 picks the clicked week's first day.
    onDaySelected(week[(DateUtil.weekday(selectedDate) + 5) % 7])
}
