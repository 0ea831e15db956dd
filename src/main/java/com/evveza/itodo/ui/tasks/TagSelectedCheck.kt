/*
 * Shows an 18 dp Neon check mark beside a selected tag, with a text description for accessibility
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
fun TagSelectedCheck(
    selected: Boolean,
) {
    // When the tag is not selected, nothing is emitted and no space is taken.
    if (selected) {
        Icon(
            Icons.Rounded.Check,
            contentDescription = "已选中",
            modifier = Modifier.size(18.dp),
            tint = Neon,
        )
    }
}
