/*
 * Lists the calendar's four view modes, each with a one-character title.
 */
package com.evveza.itodo.ui.calendar

enum class CalendarViewMode(val title: String) {
    MONTH("月"),
    WEEK("周"),
    DAY("日"),
    YEAR("年")
}
