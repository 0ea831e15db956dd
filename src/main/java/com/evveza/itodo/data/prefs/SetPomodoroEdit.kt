package com.evveza.itodo.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal class SetPomodoroEdit(private val workMin: Int, private val breakMin: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p1: MutablePreferences) {
        // Both durations are written in one edit, so they commit together, as text.
        p1.set(AppPrefs.Keys.POMODORO_WORK_MIN, workMin.toString())
        p1.set(AppPrefs.Keys.POMODORO_BREAK_MIN, breakMin.toString())
    }
}
