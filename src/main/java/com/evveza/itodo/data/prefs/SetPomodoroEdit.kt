/*
 * Edit transform that writes both pomodoro lengths as decimal strings in one call, so a 25-minute
 * work period and a 5-minute break are stored as "25" and "5".
 */
package com.evveza.itodo.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal class SetPomodoroEdit(private val workMin: Int, private val breakMin: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs.set(AppPrefs.Keys.POMODORO_WORK_MIN, workMin.toString())
        prefs.set(AppPrefs.Keys.POMODORO_BREAK_MIN, breakMin.toString())
    }
}
