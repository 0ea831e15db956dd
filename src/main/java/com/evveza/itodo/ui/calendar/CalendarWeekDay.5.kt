package com.evveza.itodo.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.Task
import com.evveza.itodo.data.model.dueMillis
import com.evveza.itodo.ui.tasks.MonthGrid
import com.evveza.itodo.ui.theme.Neon
import java.util.Calendar
import kotlin.math.max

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
    // The day's tasks are recomputed only when the date or the store's task list changes.
    val tasks = remember(dateMillis, store.tasks) { store.tasks.dayTasks(dateMillis) }
    val allDay = tasks.filter { it.isAllDay }
    val timed = tasks.filter { !it.isAllDay }
    val scroll = rememberScrollState()

    // A right swipe goes to the previous day and a left swipe to the next, by whole DAY_MS steps
    // from the shown date.
    Column(
        Modifier
            .fillMaxSize()
            .horizontalSwipe(onRight = { onSelectedChange(dateMillis - DateUtil.DAY_MS) },
                onLeft = { onSelectedChange(dateMillis + DateUtil.DAY_MS) }),
    ) {
        // 可选日期
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onTogglePicker)
                .padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(dayTitle(dateMillis), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // The "今天" badge, like the red time line below, appears only when the shown date is
            // today.
            if (DateUtil.isToday(dateMillis)) {
                Spacer(Modifier.width(6.dp))
                Text("今天", color = Neon, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.width(4.dp)); Text("▾", color = Color(0xFF9B9BA1), fontSize = 12.sp)
        }
        if (showPicker) MonthGrid(pickerMonth, dateMillis, { }, onPickDate)
        // 全天区
        if (allDay.isNotEmpty()) AllDaySection(allDay, onTaskClick)
        // 时间网格：0:00–24:00 一次性展示
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(bottom = 90.dp)) {
                // The grid is 1440 dp tall, one dp per minute of the day, so each of the 24
                // equally weighted hour rows is 60 dp and a minute count can be used directly as a
                // dp offset.
                Box(Modifier.fillMaxWidth().height(1440.dp)) {
                    Column(Modifier.fillMaxSize()) {
                        for (i in 0..23) {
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
                    // Starting at 0 means the first block is placed at minute 2 or later, so a
                    // task due at 00:00 sits at offset 2.
                    var prevEnd = 0f
                    // Tasks without dueMillis sort last through Long.MAX_VALUE and are then
                    // skipped by the elvis return.
                    sorted.forEach { t ->
                        val mins = t.dueMillis?.let { ms ->
                            val c = Calendar.getInstance().apply { timeInMillis = ms }
                            (c[Calendar.HOUR_OF_DAY] * 60 + c[Calendar.MINUTE]).toFloat()
                        } ?: return@forEach
                        // 同时段任务向下排开，留 2 分钟间隔避免重叠
                        val nudged = max(mins, prevEnd + 2f)
                        // Blocks starting 20 minutes or less before midnight are not drawn, so a
                        // block never hangs off the bottom of the grid; for example a nudged start
                        // of 1420 (23:40) is skipped.
                        if (nudged >= 24 * 60 - 20) return@forEach
                        // The next block may start no earlier than 34 minutes after this one: 32
                        // for this block plus the 2-minute gap. For example, two tasks due at
                        // 09:00 land at 540 and 574.
                        prevEnd = nudged + 32f
                        Box(
                            Modifier.padding(start = 60.dp, end = 8.dp)
                                .fillMaxWidth()
                                .offset(y = nudged.dp),
                        ) {
                            Box(
                                Modifier.fillMaxWidth()
                                    .background(eventColor(t).copy(alpha = 0.14f))
                                    .clickable { onTaskClick(t) }
                                    .padding(horizontal = 10.dp, vertical = 6.dp)
                            ) {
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
                        // The current minute is read when this composes, so the line stays where
                        // it is until the view composes again.
                        val nm = now[Calendar.HOUR_OF_DAY] * 60 + now[Calendar.MINUTE]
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

/** 全天区：卡片内纯文本名称横排。 */
@Composable
fun AllDaySection(tasks: List<Task>, onTaskClick: (Task) -> Unit) {
    val scroll = rememberScrollState()
    Row(
        Modifier.fillMaxWidth()
            .background(Color(0xFF1C1C1E))
            .padding(start = 8.dp, end = 8.dp, top = 4.dp, bottom = 4.dp)
            .horizontalScroll(scroll),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        tasks.forEach { t ->
            val base = eventColor(t)
            Box(
                Modifier.widthIn(min = 60.dp, max = 160.dp)
                    .background(base.copy(alpha = 0.12f), RoundedCornerShape(4.dp))
                    .clickable { onTaskClick(t) }
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    t.title,
                    fontSize = 12.sp,
                    maxLines = 1,
                    color = if (t.isCompleted) Color(0xFF8E8E93) else Color(0xFFEEF0F4),
                    textDecoration = if (t.isCompleted) TextDecoration.LineThrough else null,
                )
            }
        }
    }
}
