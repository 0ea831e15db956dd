/*
 * Draws one calendar view mode's title, tinted Neon when the shared selection holds that mode.
 */
package com.evveza.itodo.ui.calendar

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evveza.itodo.ui.theme.Neon

private class CalendarModeLabel(
    private val mode: CalendarViewMode,
    private val viewMode: MutableState<CalendarViewMode>
) {
    @Composable
    fun Content() {
        // Reading viewMode.value here recomposes the label whenever the selection changes;
        // otherwise it uses the theme's onSurface color.
        Text(mode.title, color = if (viewMode.value == mode) Neon else MaterialTheme.colorScheme.onSurface)
    }
}
