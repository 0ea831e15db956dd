/*
 * Marks the selected scope with an 18 dp Neon check mark that carries a text description for
 * accessibility.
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
fun ScopeSelectedCheck(
    selected: Boolean,
) {
    // An unselected scope gets no icon at all, not a hidden or blank one.
    if (selected) {
        Icon(
            Icons.Rounded.Check,
            contentDescription = "已选中",
            modifier = Modifier.size(18.dp),
            tint = Neon,
        )
    }
}
