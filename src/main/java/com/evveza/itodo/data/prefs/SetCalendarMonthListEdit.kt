/*
 * Stores the calendar month-list flag as a boolean preference.
 */
package com.evveza.itodo.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setCalendarMonthListEdit(value: Boolean) {
    this[AppPrefs.Keys.CALENDAR_MONTH_LIST] = value
}
