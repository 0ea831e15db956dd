/*
 * Supplies a text button that closes the appearance view by setting the caller-owned
 * showAppearance flag to false.
 */
package com.evveza.itodo.ui.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AppearanceDismissButton(
    val showAppearance: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // remember keeps one click lambda across recompositions instead of building a new one each
        // time.
        TextButton(onClick = remember { { showAppearance.value = false } }, content = { Text("取消") })
    }
}
