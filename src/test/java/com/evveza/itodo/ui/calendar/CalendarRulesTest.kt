/*
 * Tests the calendar helpers on instants built with java.util.Calendar in the default zone. at
 * clears the calendar first, so seconds and milliseconds are zero and each value is an exact local
 * time. The tests cover which days a task occurs on, the order of a day's tasks, all-day
 * detection, Monday-based week lists, month differences and week titles.
 */
package com.evveza.itodo.ui.calendar

import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.Task
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CalendarRulesTest {
    private fun at(y: Int, m: Int, d: Int, h: Int = 0, min: Int = 0): Long =
        Calendar.getInstance().apply { clear(); set(y, m - 1, d, h, min) }.timeInMillis

    /** 每周重复（2026-03-04 周三起，03-25 止）只在其后的每个周三出现；不重复的只在截止日；无日期的不出现。 */
    @Test
    fun tasksFallOnTheirDays() {
        val weekly = Task("w", "周会", repeat = 3, dueDate = DateUtil.isoString(at(2026, 3, 4, 9)),
            repeatEndDate = DateUtil.isoString(at(2026, 3, 25)))
        // Within that month, the weekly task matches only the four Wednesdays from its start
        // through its end day, the last of which is the end day itself.
        assertEquals(listOf(4, 11, 18, 25), (1..31).filter { occursOn(weekly, at(2026, 3, it)) })
        assertFalse(occursOn(weekly, at(2026, 4, 1)))
        val once = Task("o", "交报告", dueDate = DateUtil.isoString(at(2026, 3, 5, 23, 30)), priority = 1)
        // Checking at noon still matches the day of a 23:30 deadline.
        assertEquals(listOf(5), (1..31).filter { occursOn(once, at(2026, 3, it, 12)) })
        assertFalse(occursOn(Task("n", "无日期"), at(2026, 3, 5)))
        val urgent = once.copy(id = "u", priority = 3)
        // The 5th is a Thursday, so the weekly task drops out, and the priority-3 copy comes
        // before the priority-1 original.
        assertEquals(listOf("u", "o"), dayTasks(listOf(once, weekly, urgent), at(2026, 3, 5)).map { it.id })
        assertTrue(isAllDay(Task("a", "全天", dueDate = DateUtil.isoString(at(2026, 3, 5)))))
        assertFalse(isAllDay(once))
    }

    /** 周从周一开始、七天连续；月份差按自然月；周标题同月省略结束月份。 */
    @Test
    fun weekAndMonthMath() {
        val week = weekDates(1)
        assertEquals(2, DateUtil.weekday(week.first()))
        assertEquals(DateUtil.addDays(weekStart(0), 7), week.first())
        assertEquals((0..6).map { DateUtil.addDays(week.first(), it) }, week)
        assertTrue(DateUtil.startOfToday() in weekDates(0))
        // Counts calendar months only: the last day of one month to the first of the month after
        // next gives 2, whatever the days of the month.
        assertEquals(2, monthDiff(at(2026, 1, 31), at(2026, 3, 1)))
        // Backwards across a year boundary the result is negative: one year plus one month gives
        // -13.
        assertEquals(-13, monthDiff(at(2026, 3, 1), at(2025, 2, 28)))
        assertEquals("3月2日 - 8日", weekRangeText((2..8).map { at(2026, 3, it) }))
        assertEquals("3月30日 - 4月5日", weekRangeText((0..6).map { DateUtil.addDays(at(2026, 3, 30), it) }))
    }
}
