package com.evveza.itodo.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.Task
import com.evveza.itodo.ui.theme.Neon
import java.util.Calendar

// Number of whole weeks between the current week's start and the given Monday.
private fun weekOffsetOf(
    monday: Long
): Int {
    val currentWeekStart = weekStart(0)
    // Integer division truncates toward zero, so 14 days ahead gives 2, and 10 days back gives -1
    // rather than -2.
    val diffDays = ((DateUtil.startOfDay(monday) - currentWeekStart) / 86_400_000L).toInt()
    return diffDays / 7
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
        Spacer(modifier = Modifier.width(36.dp))

        // Each day takes an equal weight of the width left after the 36dp spacer.
        weekDays.forEach { dayMillis ->
            val isToday = DateUtil.isToday(dayMillis)
            val isFocused = DateUtil.isSameDay(dayMillis, focusedDay)

            // The label index is (weekday + 5) % 7, so a weekday value of 2 maps to 0 and 1 maps
            // to 6.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = { onDaySelected(dayMillis) })
                    .padding(vertical = 8.dp)
            ) {
                // Weekday label
                Text(
                    text = weekdayLabels[(DateUtil.weekday(dayMillis) + 5) % 7],
                    color = when {
                        // Today's color wins over the weekend color when both apply.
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
                // Calendar.getInstance() uses the device's default time zone, so the day number
                // follows local time.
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
                                // Today's solid fill takes precedence over the focus tint.
                                isToday -> Neon
                                // The focus ring is drawn only when the focused day is not today;
                                // otherwise width and color collapse to 0dp and transparent.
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
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // At most six chips are shown; exactly six tasks show all of them with no overflow chip.
        items(tasks.take(6)) { task ->
            allDayTaskItem(task, onTaskClick)
        }
        // Overflow chip when there are more than six tasks
        if (tasks.size > 6) {
            item {
                // The full list is passed, including the first six already shown.
                allDayOverflow(tasks)
            }
        }
    }
}
