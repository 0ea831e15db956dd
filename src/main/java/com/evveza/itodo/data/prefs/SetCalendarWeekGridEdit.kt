/*
 * Stores the calendar week-grid flag as a boolean preference.
 */
package com.evveza.itodo.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setCalendarWeekGridEdit(value: Boolean) {
    this[AppPrefs.Keys.CALENDAR_WEEK_GRID] = value
}
