/*
 * Shows an 18 dp Neon check mark for a selected row, with a text description for accessibility
 * services.
 */
package com.evveza.itodo.ui.tasks

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evveza.itodo.ui.theme.Neon

@Composable
fun RowSelectedCheck(
    selected: Boolean,
) {
    // When selected is false, nothing is emitted, so the check takes no space of its own.
    if (selected) {
        Icon(
            Icons.Rounded.Check,
            contentDescription = "已选中",
            modifier = Modifier.size(18.dp),
            tint = Neon,
        )
    }
}
