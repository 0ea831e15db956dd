/*
 * Draws a two-column year calendar of twelve month cards and a day panel listing one day's tasks.
 * YearView works out the year from the given date and builds one first-of-month timestamp per
 * month. It also builds the set of days in that year that have tasks, which every card reads to
 * mark days. Each card lays out its month's cells in rows of seven and passes a clicked day's
 * start-of-day timestamp to onPickDay. The caller can then show that day's tasks in DayTasksPanel.
 */
package com.evveza.itodo.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.Task
import com.evveza.itodo.data.model.dueMillis
import com.evveza.itodo.ui.tasks.CircleCheckbox
import com.evveza.itodo.ui.theme.Neon
import java.util.Calendar

@Composable
fun YearView(store: CalendarStore, date: Long, onMonthChange: (Long) -> Unit, onPickDay: (Long) -> Unit) {
    // The year is read back from the formatted date, so the cards follow the device's default time
    // zone, the same one yearAnchor uses.
    val year = format("yyyy", date).toInt()
    // Keyed on the year alone, so swiping within the same year reuses the list; the months list is
    // rebuilt only when the year changes.
    val months = remember(year) { (1..12).map { yearAnchor(year, it) } }
    // The task-day scan is redone when the year or the store's task list changes, not on every
    // recomposition.
    val markedDays = remember(year, store.tasks) { yearTaskDaySet(store, year) }

    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize().horizontalSwipe({ onMonthChange(DateUtil.addYears(date, 1)) }, { onMonthChange(DateUtil.addYears(date, -1)) }),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A card is highlighted when its first-of-month timestamp falls on the same day as
        // monthAnchor of the current time.
        items(months) { month ->
            YearMonthCard(month, DateUtil.isSameDay(month, monthAnchor(System.currentTimeMillis())), markedDays, onPickDay)
        }
    }
}

/**
 * Calendar months count from zero, hence month - 1; clear() also zeroes milliseconds, so
 * yearAnchor(2024, 3) is exactly 1 March 2024 00:00:00.000 local time.
 */
private fun yearAnchor(year: Int, month: Int): Long =
    Calendar.getInstance().apply { clear(); set(year, month - 1, 1, 0, 0, 0) }.timeInMillis

// 收集当年所有有任务的日期;循环任务按天逐一展开判断
private fun yearTaskDaySet(store: CalendarStore, year: Int): Set<Long> {
    val days = HashSet<Long>()
    val yearStart = yearAnchor(year, 1)
    // Gregorian leap rule: 2024 and 2000 give 366 days, 1900 and 2023 give 365.
    val daysInYear = if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) 366 else 365
    store.tasks.forEach { t ->
        val due = t.dueMillis ?: return@forEach
        if (t.repeat == 0) {
            // A one-off task marks only the start of its due day, and only if it falls in this
            // year.
            if (format("yyyy", due) == year.toString()) days += DateUtil.startOfDay(due)
        } else {
            // A repeating task is tested against every day of the year, so each one costs 365 or
            // 366 occursOn calls.
            for (i in 0 until daysInYear) {
                val d = DateUtil.addDays(yearStart, i)
                if (occursOn(t, d)) days += d
            }
        }
    }
    return days
}

@Composable
private fun YearMonthCard(date: Long, isCurrent: Boolean, taskDays: Set<Long>, onDayClick: (Long) -> Unit) {
    // Cells are rebuilt only when the month changes; chunked(7) below turns them into week rows.
    val cells = remember(date) { monthCells(date) }
    Column(modifier = Modifier.padding(6.dp)) {
        Box(
            modifier = Modifier.fillMaxWidth()
                .background(if (isCurrent) Neon else Color.Transparent, RoundedCornerShape(5.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The label is the month number without a leading zero, for example "3月".
            Text("${format("M", date)}月", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = if (isCurrent) Color.White else Color(0xFF1A1A1E))
        }
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.Top) {
            WeekdayLabels.forEach { w ->
                Text(w, modifier = Modifier.weight(1f), fontSize = 9.sp, color = Color(0xFFB4B4BA), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }
        }
        Spacer(Modifier.height(2.dp))
        cells.chunked(7).forEach { week ->
            Row(verticalAlignment = Alignment.Top) {
                week.forEach { cell ->
                    // 只绘制属于本月的日期格,其余留空占位
                    val inMonth = format("yyyyM", cell) == format("yyyyM", date)
                    // Cells outside the month still take a square slot, which keeps the seven
                    // columns aligned.
                    Box(modifier = Modifier.weight(1f).aspectRatio(1f), contentAlignment = Alignment.Center) {
                        if (inMonth) {
                            val isToday = DateUtil.isToday(cell)
                            // The click and the lookup both use the cell's start of day, matching
                            // the start-of-day keys that yearTaskDaySet stores for one-off tasks.
                            val key = DateUtil.startOfDay(cell)
                            val hasTasks = taskDays.contains(key)
                            Box(
                                modifier = Modifier.aspectRatio(1f).fillMaxSize().padding(2.dp)
                                    .background(if (isToday) Neon else Color.Transparent, CircleShape)
                                    .clickable { onDayClick(key) },
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    Calendar.getInstance().apply { timeInMillis = cell }.get(Calendar.DAY_OF_MONTH).toString(), fontSize = 9.sp,
                                    color = when { isToday -> Color.White; hasTasks -> Color(0xFF1A1A1E); else -> Color(0xFF9B9BA1) },
                                    textAlign = TextAlign.Center,
                                )
                                // The task dot is left off for today because its Neon colour would
                                // not show against today's Neon circle.
                                if (hasTasks && !isToday) Box(
                                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 2.dp).width(3.dp).height(3.dp).background(Neon, CircleShape),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// =============================================
// MARK: - 日任务面板
// =============================================
@Composable
fun DayTasksPanel(date: Long, tasks: List<Task>, onToggle: (Task) -> Unit, onTaskClick: (Task) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 20.dp)) {
        Text(format("M月d日", date), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // The names run from Sunday, so a weekday value of 1 picks 星期日; the lookup expects values
        // from 1 to 7.
        val wd = arrayOf("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")[DateUtil.weekday(date) - 1]
        Text(wd, color = Color(0xFF9B9BA1), fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
        Spacer(Modifier.height(8.dp))
        // With no tasks, a placeholder message is shown in place of the list.
        if (tasks.isEmpty()) {
            Text(
                "这一天很清爽\n没有安排任务",
                modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
                color = Color(0xFF9B9BA1), fontSize = 14.sp, textAlign = TextAlign.Center,
            )
        } else {
            // The fixed height keeps the panel the same size however many tasks are listed; longer
            // lists scroll.
            Column(modifier = Modifier.fillMaxWidth().height(360.dp).verticalScroll(rememberScrollState())) {
                tasks.forEachIndexed { idx, t ->
                    if (idx > 0) HorizontalDivider(color = Color(0x0F808080))
                    val done = t.isCompleted
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { onTaskClick(t) }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The checkbox toggles the task, and tapping anywhere else on the row
                        // opens it.
                        CircleCheckbox(done, { onToggle(t) })
                        Spacer(Modifier.width(10.dp))
                        Text(
                            t.title,
                            modifier = Modifier.weight(1f),
                            color = if (t.isCompleted) Color(0xFF9B9BA1) else Color(0xFF1A1A1E),
                            fontSize = 16.sp, fontWeight = FontWeight.Medium,
                            maxLines = 1,
                        )
                        val due = t.dueMillis
                        // A time is shown only for tasks that have a due time and are not all-day.
                        if (due != null && !isAllDay(t)) {
                            Text(hourMinute(due), color = Neon, fontSize = 13.sp)
                            Spacer(Modifier.width(6.dp))
                        }
                        if (t.isRecurring) { Text("↻", color = Color(0xFF9B9BA1), fontSize = 14.sp); Spacer(Modifier.width(6.dp)) }
                        // The bell appears only while a reminder is set and the task is still
                        // open.
                        if (t.reminderType != 0 && !t.isCompleted) Text("🔔", fontSize = 12.sp)
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}
