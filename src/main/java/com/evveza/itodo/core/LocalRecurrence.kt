/*
 * Decides whether a recurring task falls on a given day and finds its next or previous date by
 * stepping one day at a time. occursOn is the single test: it parses the due date, applies the
 * end-date and start bounds, then dispatches on RepeatKind, using HolidayCalendar for the holiday,
 * workday and custom-mask rules. nextOccurrence and previousOccurrence call it for each candidate
 * day and copy the due date's time of day onto the match.
 */
package com.evveza.itodo.core

import java.util.Calendar

object LocalRecurrence {
    // Mask bits 0..6: weekdays (1 = Sunday), bit 7: legal holidays, bit 8: regular workdays
    fun anyWeekdaySelected(mask: Int): Boolean = (mask and 0x7F) != 0

    /**
     * weekday runs from 1 = Sunday to 7 = Saturday, as DateUtil.weekday returns. For example,
     * weekday 2 (Monday) tests bit 1, value 0x2.
     */
    fun weekdaySelected(mask: Int, weekday: Int): Boolean {
        return (mask and (1 shl (weekday - 1))) != 0
    }

    fun legalHolidaySelected(mask: Int): Boolean = (mask and 0x80) != 0
    fun regularWorkdaySelected(mask: Int): Boolean = (mask and 0x100) != 0

    fun isRecurring(rule: Int): Boolean = rule != 0

    /**
     * The three selections are ORed. With mask 0x82 (Monday plus the holiday bit), every Monday
     * matches, and so does any table holiday, even one on a Saturday.
     */
    fun matchesWeeklyCustom(mask: Int, date: Long): Boolean {
        if (legalHolidaySelected(mask) && HolidayCalendar.isHoliday(date)) return true
        if (regularWorkdaySelected(mask) && HolidayCalendar.isWorkday(date)) return true
        return weekdaySelected(mask, DateUtil.weekday(date))
    }

    fun occursOn(
        rule: Int,
        mask: Int,
        dueDate: String?,
        repeatEndDate: String?,
        date: Long,
        fromStart: Boolean = true
    ): Boolean {
        if (!isRecurring(rule)) return false
        // Without a parseable due date there is no anchor, so no day matches.
        val dstr = dueDate ?: return false
        val startMillis = DateUtil.parse(dstr) ?: return false

        // An end date that fails to parse is ignored and the series stays open-ended; the end day
        // itself still matches.
        repeatEndDate?.let { es ->
            DateUtil.parse(es)?.let { endMillis ->
                if (DateUtil.startOfDay(date) > DateUtil.startOfDay(endMillis)) return false
            }
        }
        // Days before the first due date never match, unless the search runs back from it.
        if (fromStart && DateUtil.startOfDay(date) < DateUtil.startOfDay(startMillis)) return false

        // WEEKLY, MONTHLY and YEARLY compare against the due date's weekday, day of month, and
        // month and day. A monthly rule due on the 31st therefore skips shorter months, and a
        // yearly rule due on Feb 29 matches only in leap years.
        return when (RepeatKind.from(rule)) {
            RepeatKind.DAILY -> true
            RepeatKind.WEEKDAYS -> !DateUtil.isWeekend(date)
            RepeatKind.WEEKLY -> DateUtil.weekday(date) == DateUtil.weekday(startMillis)
            RepeatKind.MONTHLY -> sameDayOfMonth(startMillis, date)
            RepeatKind.YEARLY -> sameMonthDay(startMillis, date)
            RepeatKind.HOLIDAY -> HolidayCalendar.isHoliday(date)
            RepeatKind.WORKDAY -> HolidayCalendar.isWorkday(date)
            RepeatKind.WEEKLY_CUSTOM -> matchesWeeklyCustom(mask, date)
            RepeatKind.NONE -> false
        }
    }

    fun nextOccurrence(
        rule: Int,
        mask: Int,
        dueDate: String?,
        repeatEndDate: String?
    ): Long? {
        val dstr = dueDate ?: return null
        val start = DateUtil.parse(dstr) ?: return null
        val endMillis = repeatEndDate?.let { DateUtil.parse(it) }
        // The search starts the day after the due date, so the due date itself is never returned.
        var cursor = DateUtil.addDays(start, 1)
        // Search up to the end date, or five years ahead when there is none
        val limit = endMillis ?: DateUtil.addYears(DateUtil.startOfDay(start), 5)
        // The comparison is by day, so the limit's own day is still tested.
        while (DateUtil.startOfDay(cursor) <= DateUtil.startOfDay(limit)) {
            // The end date is passed again, so occursOn applies the same inclusive end-day check.
            if (occursOn(rule, mask, dstr, repeatEndDate, cursor)) {
                // The match keeps the due date's time of day. For example, a daily rule due
                // 2025-03-03 09:30 yields 2025-03-04 09:30.
                return DateUtil.applyingTimeOfDay(cursor, start)
            }
            cursor = DateUtil.addDays(cursor, 1)
        }
        return null
    }

    /**
     * Walks back up to five years from the day before the due date, with no end-date bound.
     * fromStart = false is needed because every candidate lies before the due date and would
     * otherwise be rejected.
     */
    fun previousOccurrence(rule: Int, mask: Int, dueDate: String?): Long? {
        val dstr = dueDate ?: return null
        val start = DateUtil.parse(dstr) ?: return null
        var cursor = DateUtil.addDays(start, -1)
        val floor = DateUtil.addYears(DateUtil.startOfDay(start), -5)
        while (DateUtil.startOfDay(cursor) >= floor) {
            if (occursOn(rule, mask, dstr, null, cursor, fromStart = false)) {
                return DateUtil.applyingTimeOfDay(cursor, start)
            }
            cursor = DateUtil.addDays(cursor, -1)
        }
        return null
    }

    /**
     * Both days are read in the default zone, so a due date parsed from another offset compares by
     * its local day.
     */
    private fun sameDayOfMonth(a: Long, b: Long): Boolean {
        val ca = Calendar.getInstance(); ca.timeInMillis = a
        val cb = Calendar.getInstance(); cb.timeInMillis = b
        return ca.get(Calendar.DAY_OF_MONTH) == cb.get(Calendar.DAY_OF_MONTH)
    }

    private fun sameMonthDay(a: Long, b: Long): Boolean {
        val ca = Calendar.getInstance(); ca.timeInMillis = a
        val cb = Calendar.getInstance(); cb.timeInMillis = b
        return ca.get(Calendar.MONTH) == cb.get(Calendar.MONTH) &&
            ca.get(Calendar.DAY_OF_MONTH) == cb.get(Calendar.DAY_OF_MONTH)
    }
}
