package com.evveza.itodo.ui.anniversary

import androidx.compose.ui.graphics.Color
import com.evveza.itodo.core.DateUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

val PINK = Color(0xFFFF2D55)
val TEXT_SECONDARY = Color(0xFF9B9BA1)
val CARD_BG = Color(0xFFFDFDFE)

/** Start of the next day on or after [today] that has the month and day of [dueMillis], within five years. */
fun nextOccurrence(dueMillis: Long, today: Long): Long? {
    // Only the month and day of the due date are used; its year is ignored.
    val cal = Calendar.getInstance().apply { timeInMillis = dueMillis }
    val month = cal.get(Calendar.MONTH)
    val day = cal.get(Calendar.DAY_OF_MONTH)
    val todayCal = Calendar.getInstance().apply { timeInMillis = today }
    val y = todayCal.get(Calendar.YEAR)
    // Search this year and the next four.
    for (yy in 0..4) {
        // clear() drops the current time fields, so the candidate is exactly midnight.
        val c = Calendar.getInstance().apply { clear(); set(y + yy, month, day, 0, 0, 0); set(Calendar.MILLISECOND, 0) }
        // Skip years where the date rolls over (e.g. Feb 29 in a non-leap year)
        if (c.get(Calendar.MONTH) != month || c.get(Calendar.DAY_OF_MONTH) != day) continue
        val ts = DateUtil.startOfDay(c.timeInMillis)
        if (ts >= today) return ts
    }
    // Reached only when no year in the span has that month and day.
    return null
}

fun formatDate(millis: Long): String =
    SimpleDateFormat("M月d日", Locale.CHINA).format(Date(millis))
