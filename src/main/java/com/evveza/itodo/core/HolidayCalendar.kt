/*
 * Classifies local calendar days as days off or workdays, first by a fixed table keyed on
 * DateUtil.dateKey and then, for days the table omits, by the Saturday/Sunday rule. A table entry
 * can turn a weekend into a workday ("work") or a weekday into a day off ("holiday").
 * LocalRecurrence relies on both checks for its holiday, workday and custom-mask rules.
 * daysOfMonth lists the local midnights of one month.
 */
package com.evveza.itodo.core

import java.util.Calendar

object HolidayCalendar {
    // Date key -> "holiday" (day off) or "work" (make-up workday)
    private val table: Map<String, String> = mapOf(
        "2025-01-01" to "holiday",
        "2025-01-28" to "holiday",
        "2025-01-29" to "holiday",
        "2025-01-30" to "holiday",
        "2025-01-31" to "holiday",
        "2025-02-01" to "holiday",
        "2025-02-02" to "holiday",
        "2025-02-03" to "holiday",
        "2025-02-04" to "holiday",
        "2025-01-26" to "work",
        "2025-02-08" to "work",
        "2025-04-04" to "holiday",
        "2025-04-05" to "holiday",
        "2025-04-06" to "holiday",
        "2025-05-01" to "holiday",
        "2025-05-02" to "holiday",
        "2025-05-03" to "holiday",
        "2025-05-04" to "holiday",
        "2025-05-05" to "holiday",
        "2025-04-27" to "work",
        "2025-05-31" to "holiday",
        "2025-06-01" to "holiday",
        "2025-06-02" to "holiday",
        "2025-10-01" to "holiday",
        "2025-10-02" to "holiday",
        "2025-10-03" to "holiday",
        "2025-10-04" to "holiday",
        "2025-10-05" to "holiday",
        "2025-10-06" to "holiday",
        "2025-10-07" to "holiday",
        "2025-10-08" to "holiday",
        "2025-09-28" to "work",
        "2025-10-11" to "work",
        "2026-01-01" to "holiday",
        "2026-01-02" to "holiday",
        "2026-01-03" to "holiday",
        "2026-02-15" to "holiday",
        "2026-02-16" to "holiday",
        "2026-02-17" to "holiday",
        "2026-02-18" to "holiday",
        "2026-02-19" to "holiday",
        "2026-02-20" to "holiday",
        "2026-02-21" to "holiday",
        "2026-02-22" to "holiday",
        "2026-02-23" to "holiday",
        "2026-02-14" to "work",
        "2026-02-28" to "work",
        "2026-04-04" to "holiday",
        "2026-04-05" to "holiday",
        "2026-04-06" to "holiday",
        "2026-05-01" to "holiday",
        "2026-05-02" to "holiday",
        "2026-05-03" to "holiday",
        "2026-05-04" to "holiday",
        "2026-05-05" to "holiday",
        "2026-04-26" to "work",
        "2026-06-19" to "holiday",
        "2026-06-20" to "holiday",
        "2026-06-21" to "holiday",
        "2026-09-25" to "holiday",
        "2026-09-26" to "holiday",
        "2026-09-27" to "holiday",
        "2026-10-01" to "holiday",
        "2026-10-02" to "holiday",
        "2026-10-03" to "holiday",
        "2026-10-04" to "holiday",
        "2026-10-05" to "holiday",
        "2026-10-06" to "holiday",
        "2026-10-07" to "holiday",
        "2026-09-20" to "work",
        "2026-10-10" to "work"
    )

    /**
     * Only an explicit "holiday" entry counts, so a plain Saturday that is absent from the table
     * returns false.
     */
    fun isHoliday(millis: Long): Boolean = table[DateUtil.dateKey(millis)] == "holiday"

    fun isWorkday(millis: Long): Boolean {
        // The table entry wins over the weekday. For example, 2025-01-26 is a Sunday with a "work"
        // entry, so it returns true.
        when (table[DateUtil.dateKey(millis)]) {
            "work" -> return true
            "holiday" -> return false
            else -> {}
        }
        // Days without an entry follow the plain Monday to Friday rule.
        return !DateUtil.isWeekend(millis)
    }

    /**
     * Returns the local midnight of each day in the month, with month1Based from 1 to 12. For
     * example, (2026, 2) gives 28 values starting at 2026-02-01 00:00. Out-of-range months roll
     * into a neighbouring year because the Calendar is lenient.
     */
    fun daysOfMonth(year: Int, month1Based: Int): List<Long> {
        val c = Calendar.getInstance()
        c.set(year, month1Based - 1, 1, 0, 0, 0)
        // The six-argument set leaves the current millisecond from getInstance in place, so it is
        // cleared here.
        c.set(Calendar.MILLISECOND, 0)
        val days = c.getActualMaximum(Calendar.DAY_OF_MONTH)
        // Each day comes from addDays rather than a fixed 86,400,000 ms step, so every value stays
        // on local midnight across daylight-saving changes.
        return (0 until days).map { DateUtil.addDays(c.timeInMillis, it) }
    }
}
