/*
 * Reads useGrid's value once at call time and suspends while prefs.setEisenhowerGrid stores it.
 */
package com.evveza.itodo.ui.eisenhower

import androidx.compose.runtime.MutableState
import com.evveza.itodo.AppContainer

internal suspend fun saveEisenhowerGrid(container: AppContainer, useGrid: MutableState<Boolean>) =
    container.prefs.setEisenhowerGrid(useGrid.value)
