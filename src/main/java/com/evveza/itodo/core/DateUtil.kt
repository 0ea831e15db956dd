/*
 * Converts timestamp strings to and from epoch milliseconds and does day arithmetic in the
 * device's default time zone. parse tries each format in order and takes the first one that
 * consumes the whole string. dateKey and startOfDay give the day identity that HolidayCalendar and
 * LocalRecurrence compare against. Every method builds its own SimpleDateFormat or Calendar, so no
 * formatter state is shared between calls.
 */
package com.evveza.itodo.core

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtil {
    // Accepted input formats; the flag selects UTC instead of the default zone.
    private val patterns = listOf(
        Pair("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", false),
        Pair("yyyy-MM-dd'T'HH:mm:ssXXX", false),
        Pair("yyyy-MM-dd HH:mm:ss XXX", false),
        Pair("yyyy-MM-dd HH:mm:ss Z", false),
        Pair("yyyy-MM-dd HH:mm:ss", true),
        Pair("yyyy-MM-dd", false)
    )

    /**
     * Returns epoch millis from the first pattern that parses the whole string, or null for null,
     * blank or unmatched input. Example: "2025-03-01 08:00:00" fails the first four patterns and
     * matches the fifth, so it is read as UTC, while "2025-03-01" reaches the date-only pattern
     * and gives local midnight.
     */
    fun parse(value: String?): Long? {
        if (value.isNullOrBlank()) return null
        for ((pattern, utc) in patterns) {
            val fmt = SimpleDateFormat(pattern, Locale.US)
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // over.
            fmt.isLenient = false
            fmt.timeZone = if (utc) TimeZone.getTimeZone("UTC") else TimeZone.getDefault()
            try {
                val pos = ParsePosition(0)
                // This ParsePosition overload returns null on failure instead of throwing. The
                // index check on the next line rejects partial matches, such as the date-only
                // pattern reading just the first ten characters of "2025-03-01T08:00:00".
                val d = fmt.parse(value, pos)
                if (d != null && pos.index == value.length) return d.time
            } catch (e: Exception) { }
        }
        // A 19-character value with 'T' is a local timestamp without an offset, such as
        // "2025-03-01T08:00:00", which no pattern above accepts in full; it is read in the default
        // zone.
        if (value.length == 19 && value.contains('T')) {
            try {
                val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                fmt.isLenient = false
                val pos = ParsePosition(0)
                val d = fmt.parse(value, pos)
                if (d != null && pos.index == value.length) return d.time
            } catch (e: Exception) { }
        }
        return null
    }

    fun parseDate(value: String?): Date? = parse(value)?.let { Date(it) }

    /**
     * The output has the shape of the second parse pattern, so the string parses back to the same
     * second.
     */
    fun isoString(millis: Long): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        fmt.timeZone = TimeZone.getDefault()
        return fmt.format(Date(millis))
    }

    fun nowString(): String = isoString(System.currentTimeMillis())

    /**
     * Local calendar day as yyyy-MM-dd; HolidayCalendar uses this string as its lookup key.
     */
    fun dateKey(millis: Long): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        fmt.timeZone = TimeZone.getDefault()
        return fmt.format(Date(millis))
    }

    fun shortDateKey(millis: Long): String {
        val fmt = SimpleDateFormat("MM-dd", Locale.US)
        fmt.timeZone = TimeZone.getDefault()
        return fmt.format(Date(millis))
    }

    fun dateKeyOf(value: String?): String? = parse(value)?.let { dateKey(it) }

    /**
     * Truncates to local midnight of the same day; the same-day checks below compare these values.
     */
    fun startOfDay(millis: Long = System.currentTimeMillis()): Long {
        val c = Calendar.getInstance()
        c.timeInMillis = millis
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    fun startOfToday(): Long = startOfDay()

    fun addDays(millis: Long, days: Int): Long {
        val c = Calendar.getInstance()
        // Normalising to midnight first means the result carries no time of day; nextOccurrence
        // and previousOccurrence restore the time with applyingTimeOfDay.
        c.timeInMillis = startOfDay(millis)
        c.add(Calendar.DAY_OF_YEAR, days)
        return c.timeInMillis
    }

    /**
     * Keeps the time of day. Calendar clamps a day that overflows, so Jan 31 plus one month gives
     * the last day of February.
     */
    fun addMonths(millis: Long, months: Int): Long {
        val c = Calendar.getInstance()
        c.timeInMillis = millis
        c.add(Calendar.MONTH, months)
        return c.timeInMillis
    }

    fun addYears(millis: Long, years: Int): Long {
        val c = Calendar.getInstance()
        c.timeInMillis = millis
        c.add(Calendar.YEAR, years)
        return c.timeInMillis
    }

    // 1 = Sunday ... 7 = Saturday
    fun weekday(millis: Long): Int {
        val c = Calendar.getInstance()
        c.timeInMillis = millis
        return when (c.get(Calendar.DAY_OF_WEEK)) {
            Calendar.SUNDAY -> 1
            Calendar.MONDAY -> 2
            Calendar.TUESDAY -> 3
            Calendar.WEDNESDAY -> 4
            Calendar.THURSDAY -> 5
            Calendar.FRIDAY -> 6
            else -> 7
        }
    }

    /**
     * Only Saturday and Sunday count here; the table of exceptions is applied in
     * HolidayCalendar.isWorkday.
     */
    fun isWeekend(millis: Long): Boolean {
        val wd = weekday(millis)
        return wd == 1 || wd == 7
    }

    fun isSameDay(a: Long, b: Long): Boolean = startOfDay(a) == startOfDay(b)
    fun isToday(millis: Long): Boolean = isSameDay(millis, System.currentTimeMillis())
    fun isTomorrow(millis: Long): Boolean = isSameDay(millis, addDays(System.currentTimeMillis(), 1))
    fun isYesterday(millis: Long): Boolean = isSameDay(millis, addDays(System.currentTimeMillis(), -1))

    /**
     * Combines the calendar day of date with the hour, minute and second of timeOfDay and drops
     * the milliseconds. Example: date 2025-05-06 10:00 and timeOfDay 2025-05-01 21:30:15 give
     * 2025-05-06 21:30:15 local time.
     */
    fun applyingTimeOfDay(date: Long, timeOfDay: Long): Long {
        val t = Calendar.getInstance()
        t.timeInMillis = timeOfDay
        val c = Calendar.getInstance()
        c.timeInMillis = startOfDay(date)
        c.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY))
        c.set(Calendar.MINUTE, t.get(Calendar.MINUTE))
        c.set(Calendar.SECOND, t.get(Calendar.SECOND))
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }
}
