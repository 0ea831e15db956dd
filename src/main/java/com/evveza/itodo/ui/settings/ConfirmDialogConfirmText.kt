/*
 * Builds the confirm-button content for a dialog, showing the given text in the RED colour.
 */
package com.evveza.itodo.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun confirmDialogConfirmText(
    confirmText: String
): @Composable RowScope.() -> Unit = {
    Text(confirmText, color = RED)
}
