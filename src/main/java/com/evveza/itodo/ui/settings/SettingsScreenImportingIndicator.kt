/*
 * Draws an 18 dp neon spinner only while the shared importing flag holds true.
 */
package com.evveza.itodo.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evveza.itodo.ui.theme.Neon

internal class SettingsScreenImportingIndicator(
    private val importing: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Reading the state here makes setting the flag elsewhere recompose this and show or hide
        // the spinner.
        if (importing.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Neon,
                strokeWidth = 2.dp
            )
        }
    }
}
