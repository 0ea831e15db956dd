/*
 * Renders a row's label as plain text in the theme's Ink color at 16 sp.
 */
package com.evveza.itodo.ui.tasks

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.evveza.itodo.ui.theme.Ink

@Composable
fun RowLabelText(
    rowLabel: String,
) {
    Text(rowLabel, color = Ink, fontSize = 16.sp)
}
