package com.evveza.itodo.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

internal class AppearanceTitleText(
    private val appearance: State<String>,
) {
    @Composable
    operator fun invoke() {
        // Reading appearance.value inside invoke makes this text recompose whenever the appearance
        // value changes.
        Text(
            appearanceTitle(appearance.value),
            color = GRAY_TEXT,
            fontSize = 15.sp
        )
    }
}
