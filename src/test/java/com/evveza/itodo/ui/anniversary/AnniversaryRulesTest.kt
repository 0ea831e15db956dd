package com.evveza.itodo.ui.anniversary

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AnniversaryRulesTest {
    private fun day(y: Int, m: Int, d: Int, h: Int = 0): Long =
        Calendar.getInstance().apply { clear(); set(y, m - 1, d, h, 0, 0) }.timeInMillis

    @Test
    fun nextOccurrenceTakesMonthAndDayFromTodayOn() {
        val today = day(2026, 6, 15)
        // Later this year, today itself (0 days left), and already past → next year; the due time of day is dropped.
        assertEquals(day(2026, 8, 1), nextOccurrence(day(2001, 8, 1, 14), today))
        assertEquals(today, nextOccurrence(day(2010, 6, 15, 9), today))
        assertEquals(day(2027, 3, 3), nextOccurrence(day(2020, 3, 3), today))
        // 2 月 29 日 falls only in leap years: from 2026 the next one is 2028.
        assertEquals(day(2028, 2, 29), nextOccurrence(day(2024, 2, 29), today))
        assertNull(nextOccurrence(day(2024, 2, 29), day(2097, 3, 1)))
    }
}
