/*
 * Shared helpers for the calendar views: they give each task a colour, decide which tasks fall on
 * a day, and turn dates into start-of-day millis for weeks and months. They also format dates with
 * Locale.CHINA and provide a swipe modifier, a weekday header and an event chip. Day filtering
 * goes through occursOn, which uses the due date for one-off tasks and LocalRecurrence for
 * repeating ones. The week helpers all start from weekStart, which counts from the start of today.
 * All Calendar math uses the device's default time zone, so midnight checks and anchors follow
 * local time.
 */
package com.evveza.itodo.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.core.LocalRecurrence
import com.evveza.itodo.data.model.Task
import com.evveza.itodo.data.model.dueMillis
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// ============================================================
//  日历视图公共工具
//  - 事件着色、排序与当日任务筛选
//  - 日期格式化、周/月锚点
//  - 滑动手势、周表头、事件条
// ============================================================

internal val ChipRed = Color(0xFFE5484D)
internal val ChipOrange = Color(0xFFF5A623)
internal val ChipBlue = Color(0xFF007AFF)
internal val ChipGreen = Color(0xFF30A46C) // 已完成

/** 调色板（按任务 id 稳定取色） */
private val ChipPalette = listOf(
    ChipRed,
    ChipOrange,
    ChipBlue,
    Color(0xFF8E4EC6),
    Color(0xFF12A594),
    Color(0xFFD6409F),
    Color(0xFF3E63DD),
)

/** 周一在前的星期表头文字 */
internal val WeekdayLabels = listOf("一", "二", "三", "四", "五", "六", "日")

/**
 * Masking the sign bit keeps the hash non-negative, so the modulo index stays in 0..6 even for
 * negative hashes; a masked hash of 10 gives 10 % 7 = 3, the purple entry. A completed task is
 * always green, whatever its id.
 */
internal fun eventColor(task: Task): Color =
    if (task.isCompleted) ChipGreen else ChipPalette[(task.id.hashCode() and 0x7fffffff) % ChipPalette.size]

/** 排序键：全天任务（0:00）排最后，其余按优先级 */
internal fun taskOrder(task: Task): Int {
    // Only hour and minute are checked, so a due time of 0:00:30 still counts as midnight.
    // Returning Int.MAX_VALUE puts such tasks after every priority value in an ascending sort. A
    // task with no due date falls back to its priority.
    val due = task.dueMillis
    if (due != null) {
        val cal = Calendar.getInstance()
        cal.timeInMillis = due
        if (cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0) {
            return Int.MAX_VALUE
        }
    }
    return task.priority
}

/** 截止时间为 0:00 视为全天任务 */
internal fun isAllDay(task: Task): Boolean {
    // This is the same midnight test as taskOrder; a task with no due date is never all-day.
    val due = task.dueMillis
    if (due != null) {
        val cal = Calendar.getInstance()
        cal.timeInMillis = due
        if (cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0) {
            return true
        }
    }
    return false
}

/** 任务是否落在 [day] 当天（不重复任务按截止日判断） */
internal fun occursOn(task: Task, day: Long): Boolean {
    // repeat == 0 means a one-off task, and a one-off task with no due date never appears on any
    // day.
    if (task.repeat == 0) {
        val due = task.dueMillis
        return due != null && DateUtil.isSameDay(due, day)
    }
    // Repeating tasks pass their raw due date, weekday set and end date to LocalRecurrence, which
    // decides whether they occur on the given day.
    return LocalRecurrence.occursOn(task.repeat, task.repeatWeekdays, task.dueDate, task.repeatEndDate, day)
}

// ============================================================
//  周 / 月锚点
// ============================================================

/** 所在月份 1 号 0:00 */
internal fun monthAnchor(millis: Long): Long {
    val cal = Calendar.getInstance()
    // Trimming to the start of the day first makes the result midnight, not the input's time of
    // day; 17 Mar 14:30 becomes 1 Mar 0:00.
    cal.timeInMillis = DateUtil.startOfDay(millis)
    cal.set(Calendar.DAY_OF_MONTH, 1)
    return cal.timeInMillis
}

/** 从 [from] 所在月到 [to] 所在月相差的月数 */
internal fun monthDiff(from: Long, to: Long): Int {
    val cal = Calendar.getInstance()
    cal.timeInMillis = monthAnchor(from)
    val target = Calendar.getInstance()
    target.timeInMillis = monthAnchor(to)
    // Both sides are first-of-month anchors, so stepping one month at a time lands exactly on the
    // target. From January to April gives 3, and the reverse gives -3. The loop runs once per
    // month of distance.
    var diff = 0
    while (cal.timeInMillis < target.timeInMillis) {
        cal.add(Calendar.MONTH, 1)
        diff++
    }
    while (cal.timeInMillis > target.timeInMillis) {
        cal.add(Calendar.MONTH, -1)
        diff--
    }
    return diff
}

/**
 * A new SimpleDateFormat is built on each call and uses the default time zone.
 */
internal fun format(pattern: String, millis: Long): String =
    SimpleDateFormat(pattern, Locale.CHINA).format(Date(millis))

/**
 * "H" does not pad the hour, so 9:05 is shown instead of 09:05.
 */
internal fun hourMinute(millis: Long): String = format("H:mm", millis)

/** 周开始（周一）：[forOffset] 周相对今天的偏移（0=本周）。 */
internal fun weekStart(forOffset: Int): Long {
    val day = DateUtil.addDays(DateUtil.startOfToday(), forOffset * 7)
    val dow = DateUtil.weekday(day) // 周日=1..周六=7
    // (dow + 5) % 7 is the number of days back to Monday: Monday (2) gives 0, Saturday (7) gives 5
    // and Sunday (1) gives 6.
    return DateUtil.addDays(day, -((dow + 5) % 7))
}

/** 周内七天（周一=0…周日=6，startOfDay） */
internal fun weekDates(forOffset: Int): List<Long> {
    // weekStart is called again for each of the seven days; index 0 is Monday.
    return (0..6).map { DateUtil.addDays(weekStart(forOffset), it) }
}

/** 例如 "3月5日 周二" */
internal fun dayTitle(date: Long): String {
    // weekday returns 1 for Sunday through 7 for Saturday, so subtracting 1 indexes this
    // Sunday-first array.
    val weekName = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")[DateUtil.weekday(date) - 1]
    return format("M月d日", date) + " " + weekName
}

/** 周范围文字，同月时省略结束日的月份 */
internal fun weekRangeText(week: List<Long>): String {
    // first() throws on an empty list. Only the month number is compared, so 3月2日 - 8日 drops the
    // month, while 3月30日 - 4月5日 keeps it.
    val first = week.first()
    val last = week.last()
    if (format("M", first) == format("M", last)) {
        return format("M月d日", first) + " - " + format("d日", last)
    }
    return format("M月d日", first) + " - " + format("M月d日", last)
}

/** 当天的任务，按优先级从高到低 */
internal fun dayTasks(tasks: List<Task>, day: Long): List<Task> =
    tasks.filter { occursOn(it, day) }.sortedByDescending { it.priority }

// ============================================================
//  滑动手势
// ============================================================

/**
 * 水平滑动手势（左右切周 / 切月）：
 *  - 左滑 → 下一周/月，右滑 → 上一周/月
 *  - 仅响应水平滑动（放过纵向列表滚动）
 */
internal fun Modifier.horizontalSwipe(
    onSwipeLeft: () -> Unit,
    onSwipeRight: () -> Unit,
    threshold: Float = 90f,
): Modifier = composed {
    // 本次拖动的累计水平位移
    var dragOffset by remember { mutableFloatStateOf(0f) }
    // The gesture outlives recompositions, so it calls the latest callbacks, not the first ones.
    val swipeLeft by rememberUpdatedState(onSwipeLeft)
    val swipeRight by rememberUpdatedState(onSwipeRight)
    // The key is Unit, so the detector is not restarted when the modifier recomposes; the
    // callbacks stay current through the updated-state wrappers.
    pointerInput(Unit) {
        detectHorizontalDragGestures(
            onDragStart = { dragOffset = 0f },
            onDragEnd = {
                when {
                    // The offset is raw pixels, not dp. Negative means the finger moved left:
                    // drags of -50 and -45 add up to -95, which passes the default 90 and triggers
                    // swipeLeft. Shorter drags do nothing, and the offset is reset so the next
                    // drag starts from zero.
                    dragOffset <= -threshold -> swipeLeft()
                    dragOffset >= threshold -> swipeRight()
                }
                dragOffset = 0f
            },
            onDragCancel = { dragOffset = 0f },
            onHorizontalDrag = { change, dragAmount ->
                change.consume()
                dragOffset += dragAmount
            },
        )
    }
}

// ============================================================
//  周表头 / 事件条
// ============================================================

/**
 * 周一到周日表头（周一在前）。
 */
@Composable
internal fun WeekdayHeader() {
    // The header lists the labels Monday first, matching the order of weekDates.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Giving each label weight 1 splits the row into seven equal columns.
        WeekdayLabels.forEach { label ->
            Text(
                text = label,
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 4.dp),
                color = Color(0xFF9B9BA1),
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * 任务事件色块（18dp 高）：
 *  - 按任务着色，选中时背景加深
 *  - 已完成任务文字灰色并加删除线
 */
@Composable
internal fun EventChip(
    task: Task,
    selected: Boolean = false,
    label: String = task.title.take(5),
) {
    // The chip's background and border both use the task colour at low alpha; selection only
    // changes the background from 10% to 25%.
    val color = eventColor(task)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(18.dp)
            .background(color.copy(alpha = if (selected) 0.25f else 0.10f))
            .border(0.5.dp, color.copy(alpha = 0.15f))
            .padding(horizontal = 3.dp),
        contentAlignment = Alignment.Center
    ) {
        // A line height equal to the 18dp box, with centre alignment and no trim, centres the
        // single line of text vertically. Longer labels end in an ellipsis; by default the label
        // is the first five characters of the title.
        Text(
            text = label,
            color = Color(if (task.isCompleted) 0xFF9B9BA1 else 0xFF1A1A1E),
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            textDecoration = if (task.isCompleted) TextDecoration.LineThrough else null,
            lineHeight = 18.sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = TextStyle(
                lineHeightStyle = LineHeightStyle(
                    alignment = LineHeightStyle.Alignment.Center,
                    trim = LineHeightStyle.Trim.None
                )
            )
        )
    }
}
