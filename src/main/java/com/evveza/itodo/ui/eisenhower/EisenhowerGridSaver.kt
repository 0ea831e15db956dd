package com.evveza.itodo.ui.eisenhower

import androidx.compose.runtime.MutableState
import com.evveza.itodo.AppContainer

/**
 * Persists only the current value; later changes to useGrid need another call.
 */
internal suspend fun saveEisenhowerGrid(c: AppContainer, useGrid: MutableState<Boolean>) =
    c.prefs.setEisenhowerGrid(useGrid.value)
