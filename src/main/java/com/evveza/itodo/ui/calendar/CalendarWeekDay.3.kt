package com.evveza.itodo.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.evveza.itodo.ui.theme.Neon
import java.util.Calendar

// Mini week calendar: draws the weekday labels and one row of day numbers per week
// of the month that contains the current week.
@Composable
private fun WeekMiniCalendar(
    selectedDate: Long,
    weekIndex: Int,
    onDaySelected: (Long) -> Unit,
    onWeekChanged: (Int) -> Unit
) {
    val monday = weekStart(weekIndex)
    val calendar = Calendar.getInstance().apply { timeInMillis = monday }
    val dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
    // Steps back to the 1st of the Monday's month: a Monday on the 17th moves back 16 days. A week
    // that crosses into the next month still counts as the Monday's month.
    val currentMonthStart = DateUtil.addDays(monday, -(dayOfMonth - 1))
    val startWeekOffset = weekOffsetOf(currentMonthStart)
    // Always exactly five consecutive weeks, starting with the week that holds the 1st.
    val monthlyWeeks = (0..4).map { offset -> weekDates(startWeekOffset + offset) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(140.dp)
            .background(Color(0xFFF3F3F5), RoundedCornerShape(12.dp))
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The month title comes from the Monday, matching the month used for the rows.
        Text(
            text = format("M月", monday),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(2.dp))
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Labels and day cells each take weight 1f, so the columns line up when their counts
            // match.
            weekdayLabels.forEach { label ->
                Text(
                    text = label,
                    color = Color(0xFFB4B4BA),
                    fontSize = 8.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f)
                )
            }
        }

        monthlyWeeks.forEach { week ->
            val isSelectedWeek = week.contains(DateUtil.startOfDay(selectedDate)) &&
                DateUtil.isSameDay(weekStart(weekOffsetOf(week.first())), monday)
            // Keyed on the week, both callbacks and selectedDate, so the click lambda is rebuilt
            // whenever any of them changes.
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
