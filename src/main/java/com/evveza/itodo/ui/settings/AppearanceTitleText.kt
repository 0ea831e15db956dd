/*
 * Draws the title of the current appearance in secondary-coloured 15sp text. Reading
 * appearance.value during composition makes the text recompose when that State changes.
 */
package com.evveza.itodo.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp
import com.evveza.itodo.ui.anniversary.TEXT_SECONDARY

internal class AppearanceTitleText(
    private val appearance: State<String>,
) {
    @Composable
    operator fun invoke() {
        Text(
            appearanceTitle(appearance.value),
            color = TEXT_SECONDARY,
            fontSize = 15.sp
        )
    }
}
