package com.evveza.itodo.ui.calendar

/**
 * The most all-day tasks shown before the overflow count; AllDayOverflowCount subtracts it.
 */
internal const val AllDayDisplayLimit = 6
