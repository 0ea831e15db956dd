/*
 * Draws a month calendar in two layouts: a grid with floating event bars, and a compact grid above
 * a task list for the selected day. Both layouts build a 42-day cell list with monthCells and a
 * day-to-tasks map with monthDayMap, then split the cells into rows of seven. In the grid, each
 * week row turns tasks into runs of consecutive columns (weekSegments) and packs those runs into
 * non-overlapping lanes (packLanes). It then draws up to MAX_LANES lanes over the date numbers and
 * adds a "+N" count for tasks it did not draw. A horizontal swipe moves displayedMonth one month
 * forward or back through onMonthChange.
 */
package com.evveza.itodo.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
import com.evveza.itodo.ui.theme.Neon
import com.evveza.itodo.ui.theme.PriorityHigh
import com.evveza.itodo.ui.theme.PriorityMedium
import java.util.Calendar

/** 每周最多显示的悬浮事件条道数。 */
private const val MAX_LANES = 4

/** 月格中每天有任务的日期 -> 按 taskOrder 排好序的任务。 */
fun monthDayMap(store: CalendarStore, displayedMonth: Long): Map<Long, List<Task>> {
    // Only days that have at least one task get an entry, so callers read it with orEmpty() or ?:
    // 0. All 42 cells are scanned, so the days shown from the neighbouring months are filled in as
    // well.
    val map = HashMap<Long, List<Task>>()
    for (day in monthCells(displayedMonth)) {
        val list = dayTasks(store.tasks, day)
        if (list.isNotEmpty()) map[day] = list.sortedBy { taskOrder(it) }
    }
    return map
}

/** 月历补齐到六整周（42 格）的完整日期格（含上/下个月的尾巴）。 */
fun monthCells(displayedMonth: Long): List<Long> {
    // The grid starts on or before the first day of the month. shift = (weekday + 5) % 7 sets the
    // column of that day: a weekday value of 2 gives shift 0, and a value of 1 gives shift 6, so
    // six days of the previous month come first. Forty-two cells always cover the month, because
    // at most 6 + 31 = 37 cells are needed.
    val first = monthAnchor(displayedMonth)
    val weekday = DateUtil.weekday(first)
    val shift = (weekday + 5) % 7
    val start = DateUtil.addDays(first, -shift)
    return (0 until 42).map { DateUtil.addDays(start, it) }
}

/**
 * Compares only the formatted year and month, so the time of day and the day number never matter.
 */
private fun isInMonth(day: Long, displayedMonth: Long): Boolean =
    format("yyyyM", day) == format("yyyyM", displayedMonth)

/** 月格上的一段连续色块（跨天 = 连续同色块）。 */
internal data class DaySeg(val task: Task, val startCol: Int, val span: Int)

/** 月视图 · 单个月份网格。 */
@Composable
fun MonthGridView(
    store: CalendarStore,
    displayedMonth: Long,
    selectedDate: Long,
    onSelectedChange: (Long) -> Unit,
    onMonthChange: (Long) -> Unit,
    onDayClick: (Long) -> Unit,
) {
    // The map is rebuilt only when the task list or the month changes; the cells depend on the
    // month alone.
    val dayMap = remember(store.tasks, displayedMonth) { monthDayMap(store, displayedMonth) }
    val cells = remember(displayedMonth) { monthCells(displayedMonth) }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .horizontalSwipe(
                onSwipeLeft = { onMonthChange(DateUtil.addMonths(displayedMonth, 1)) },
                onSwipeRight = { onMonthChange(DateUtil.addMonths(displayedMonth, -1)) },
            )
            .padding(horizontal = 4.dp, vertical = 8.dp)
            .padding(bottom = 90.dp),
    ) {
        WeekdayHeader()
        // Forty-two cells chunked by seven always give six week rows.
        cells.chunked(7).forEach { weekDays ->
            MonthWeekRow(weekDays, dayMap, displayedMonth, selectedDate) { day ->
                onSelectedChange(day)
                // Selection is updated before onDayClick runs, so the handler sees the clicked day
                // already selected.
                onDayClick(day)
            }
        }
    }
}

/** 把一周里每个任务按连续出现的日子切成一段段色块。 */
private fun weekSegments(weekDays: List<Long>, dayMap: Map<Long, List<Task>>): List<DaySeg> {
    val result = mutableListOf<DaySeg>()
    // Collecting into a set means a task that appears on several days of this week is segmented
    // only once.
    val weekTasks = weekDays.flatMap { dayMap[it].orEmpty() }.toSet()
    for (task in weekTasks) {
        var c = 0
        while (c < weekDays.size) {
            // Runs come from occursOn, not from dayMap. Example: a task on columns 1–3 and 5
            // yields DaySeg(1, 3) and DaySeg(5, 1).
            if (occursOn(task, weekDays[c])) {
                // Extends the run while the next column also has the task, then continues the scan
                // just past the run's end.
                var end = c
                while (end + 1 < weekDays.size && occursOn(task, weekDays[end + 1])) end++
                result += DaySeg(task, c, end - c + 1)
                c = end + 1
            } else c++
        }
    }
    // Sorting by start column, then by taskOrder, sets the first-fit order used by packLanes:
    // earlier and higher-ordered runs claim the upper lanes.
    return result.sortedWith(compareBy({ it.startCol }, { taskOrder(it.task) }))
}

/** 把一段段按列不重叠打包成多“道”悬浮事件条。 */
private fun packLanes(segs: List<DaySeg>): List<MutableList<DaySeg>> {
    val lanes = mutableListOf<MutableList<DaySeg>>()
    for (seg in segs) {
        // Uses first fit: the segment joins the first lane where no segment overlaps its half-open
        // column range [startCol, startCol + span). Example: (1, 3) covers columns 1–3, so (4, 1)
        // can share its lane, while (2, 2) overlaps it and opens a new lane.
        val lane = lanes.firstOrNull { l ->
            l.none { o -> o.startCol < seg.startCol + seg.span && seg.startCol < o.startCol + o.span }
        }
        if (lane != null) lane.add(seg) else lanes.add(mutableListOf(seg))
    }
    return lanes
}

/** 一行周：日期数字 + 悬浮事件条 + 每天未显示事件数“+N”。 */
@Composable
private fun MonthWeekRow(
    weekDays: List<Long>,
    dayMap: Map<Long, List<Task>>,
    displayedMonth: Long,
    selectedDate: Long,
    onDayClick: (Long) -> Unit,
) {
    val segs = remember(weekDays, dayMap) { weekSegments(weekDays, dayMap) }
    // Lanes beyond MAX_LANES are dropped here; their tasks are covered only by the "+N" counts
    // below.
    val lanes = remember(segs) { packLanes(segs).take(MAX_LANES) }
    // The Box stacks two layers: a row of day cells that fills the whole height, and a column of
    // event bars drawn on top of it.
    Box(
        Modifier
            .fillMaxWidth()
            .height(118.dp)
            .padding(1.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // 底层：日期数字
        Row(Modifier.fillMaxSize()) {
            weekDays.forEach { day ->
                val inMonth = isInMonth(day, displayedMonth)
                val isSelected = DateUtil.isSameDay(day, selectedDate)
                val isToday = DateUtil.isToday(day)
                MonthDayCellBase(day, inMonth, isSelected, isToday, { onDayClick(day) }, Modifier.weight(1f))
            }
        }
        // 顶层：悬浮事件条（按道级 -> 段级绝对列摆放）
        Column(Modifier.fillMaxSize().padding(top = DATE_AREA)) {
            // The top padding of DATE_AREA keeps the bars below the date numbers.
            lanes.forEach { lane ->
                Row(Modifier.fillMaxWidth().height(18.dp)) {
                    // pos is the first column not yet filled. Spacers and chips are weighted by
                    // column count, so together they add up to 7 and line up with the day cells,
                    // each of weight 1. Example: segments (1, 3) and (5, 1) give spacer 1, chip 3,
                    // spacer 1, chip 1, then a trailing spacer 1.
                    var pos = 0
                    lane.sortedBy { it.startCol }.forEach { seg ->
                        if (seg.startCol > pos) {
                            Spacer(Modifier.weight((seg.startCol - pos).toFloat()))
                        }
                        Box(
                            Modifier.weight(seg.span.toFloat()).padding(horizontal = 2.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // A one-day chip shows only the first five characters of the title; a
                            // chip spanning two or more days shows the full title.
                            EventChip(
                                seg.task,
                                label = if (seg.span >= 2) seg.task.title else seg.task.title.take(5),
                            )
                        }
                        pos = seg.startCol + seg.span
                    }
                    if (pos < weekDays.size) Spacer(Modifier.weight((weekDays.size - pos).toFloat()))
                }
                Spacer(Modifier.height(2.dp))
            }
            // For each column, hidden = tasks listed for that day minus the kept segments that
            // cover the column. coerceAtLeast(0) is needed because segments come from occursOn
            // while the total comes from dayMap, so the two counts can differ. Example: 6 listed
            // and 4 drawn gives "+2".
            val hidden = weekDays.mapIndexed { c, day ->
                val total = dayMap[day]?.size ?: 0
                val counted = lanes.sumOf { lane ->
                    lane.count { it.startCol <= c && it.startCol + it.span > c }
                }
                (total - counted).coerceAtLeast(0)
            }
            // The count row is added only when at least one day has hidden tasks, so weeks where
            // every task fits draw nothing extra.
            if (hidden.any { it > 0 }) {
                Row(Modifier.fillMaxWidth()) {
                    hidden.forEach { n ->
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopCenter) {
                            if (n > 0) Text("+$n", color = Color(0xFF9B9BA1), fontSize = 9.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Vertical space reserved at the top of each week row for the date numbers; event lanes start
 * below it.
 */
private val DATE_AREA = 24.dp

/** 月视图一格里只画日期数字；事件条由上层统一绘制。 */
@Composable
private fun MonthDayCellBase(
    day: Long,
    inMonth: Boolean,
    selected: Boolean,
    today: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The zero-width transparent border keeps the same modifier chain for every cell and draws the
    // outline only on today.
    Box(
        modifier
            .padding(1.dp)
            .fillMaxSize()
            .background(
                if (selected) Neon.copy(alpha = 0.12f) else Color.Transparent,
                RoundedCornerShape(8.dp),
            )
            .border(
                width = if (today) 1.dp else 0.dp,
                color = if (today) Neon else Color.Transparent,
                shape = RoundedCornerShape(8.dp),
            )
            .clickable(onClick = onClick)
            .padding(3.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The day number is read through Calendar in the default time zone.
        val cal = Calendar.getInstance().apply { timeInMillis = day }
        val label = cal.get(Calendar.DAY_OF_MONTH).toString()
        val weight = if (today) FontWeight.Bold else FontWeight.Normal
        // Days outside the month are dimmed even when they are today, because that check comes
        // first.
        val color = when {
            !inMonth -> Color(0xFF9B9BA1).copy(alpha = 0.5f)
            today -> Neon
            else -> Color(0xFF1A1A1E)
        }
        Text(
            label,
            modifier = Modifier.fillMaxWidth(),
            color = color,
            fontSize = 12.sp,
            fontWeight = weight,
            textAlign = TextAlign.Center,
        )
    }
}

/** 月视图 · 列表样式：上方紧凑月格，下方选中日的任务列表。 */
@Composable
fun MonthListStyleView(
    store: CalendarStore,
    displayedMonth: Long,
    selectedDate: Long,
    onSelectedChange: (Long) -> Unit,
    onMonthChange: (Long) -> Unit,
    onTaskClick: (Task) -> Unit,
    onToggle: (Task) -> Unit,
) {
    // The selected day's list is taken straight from dayTasks, with no taskOrder sort, so it can
    // be in a different order from the grid map.
    val dayMap = remember(store.tasks, displayedMonth) { monthDayMap(store, displayedMonth) }
    val cells = remember(displayedMonth) { monthCells(displayedMonth) }
    val selectedTasks = remember(store.tasks, selectedDate) { dayTasks(store.tasks, selectedDate) }
    Column(
        Modifier
            .fillMaxSize()
            .horizontalSwipe(
                onSwipeLeft = { onMonthChange(DateUtil.addMonths(displayedMonth, 1)) },
                onSwipeRight = { onMonthChange(DateUtil.addMonths(displayedMonth, -1)) },
            ),
    ) {
        Column(Modifier.padding(horizontal = 4.dp, vertical = 8.dp)) {
            WeekdayHeader()
            cells.chunked(7).forEach { weekDays ->
                Row(Modifier.fillMaxWidth()) {
                    weekDays.forEach { day ->
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            val inMonth = isInMonth(day, displayedMonth)
                            val isSelected = DateUtil.isSameDay(day, selectedDate)
                            val isToday = DateUtil.isToday(day)
                            // Tapping a compact cell only changes the selection, and the task list
                            // below then follows selectedDate.
                            MonthDayCellCompact(day, inMonth, isSelected, isToday) {
                                onSelectedChange(day)
                            }
                        }
                    }
                }
            }
        }
        HorizontalDivider(color = Color(0x14808080))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // Shows the selected date as month, day and short weekday name, followed by the number
            // of tasks on that day.
            Text(format("M月d日 EEE", selectedDate), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(8.dp))
            Text("${selectedTasks.size} 项", color = Color(0xFF9B9BA1), fontSize = 12.sp)
        }
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 90.dp),
        ) {
            // When the list is empty, the placeholder is the only content, because the loop below
            // draws nothing.
            if (selectedTasks.isEmpty()) {
                Text(
                    "这一天没有任务",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 40.dp),
                    color = Color(0xFF9B9BA1),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
            // A divider goes before every row except the first, so there are dividers only between
            // rows.
            selectedTasks.forEachIndexed { i, task ->
                if (i > 0) {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        color = Color(0x0F808080),
                    )
                }
                MonthListRow(task, { onToggle(task) }, { onTaskClick(task) })
            }
        }
    }
}

/** 月视图 · 列表格：仅日期数字 + 焦点色。 */
@Composable
private fun MonthDayCellCompact(day: Long, inMonth: Boolean, selected: Boolean, today: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(1.dp)
            .height(56.dp)
            .background(
                if (selected) Neon.copy(alpha = 0.12f) else Color.Transparent,
                RoundedCornerShape(8.dp),
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            val cal = Calendar.getInstance().apply { timeInMillis = day }
            val label = cal.get(Calendar.DAY_OF_MONTH).toString()
            val weight = if (today) FontWeight.Bold else FontWeight.Medium
            val color = when {
                !inMonth -> Color(0xFF9B9BA1).copy(alpha = 0.5f)
                today -> Neon
                else -> Color(0xFF1A1A1E)
            }
            Text(label, color = color, fontSize = 15.sp, fontWeight = weight)
        }
    }
}

/**
 * One task line: a completion checkbox, the title (greyed and struck through when done), the due
 * time for tasks that are not all-day, and a priority flag.
 */
@Composable
private fun MonthListRow(task: Task, onToggle: () -> Unit, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircleCheckbox(done = task.isCompleted, onToggle = onToggle)
        Spacer(Modifier.width(8.dp))
        Text(
            task.title,
            modifier = Modifier.weight(1f),
            color = Color(if (task.isCompleted) 0xFF9B9BA1 else 0xFF1A1A1E),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            textDecoration = if (task.isCompleted) TextDecoration.LineThrough else null,
            maxLines = 1,
        )
        // The time appears only when the task has a due time and is not all-day.
        task.dueMillis?.takeIf { !isAllDay(task) }?.let { d ->
            Text(hourMinute(d), color = Neon, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.width(6.dp))
        }
        // Priorities 1 to 3 map to flag colours; any other value shows no flag.
        when (task.priority) {
            1 -> PriorityFlag(ChipBlue)
            2 -> PriorityFlag(PriorityMedium)
            3 -> PriorityFlag(PriorityHigh)
        }
    }
}

@Composable
private fun PriorityFlag(color: Color) {
    // A small square with rounded corners in the given priority colour.
    Box(
        Modifier
            .size(10.dp)
            .background(color, RoundedCornerShape(2.dp)),
    )
}
