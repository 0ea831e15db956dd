/*
 * Draws the icon that the sort option itself supplies, at 20 dp in Neon. With a null content
 * description it is decorative only.
 */
package com.evveza.itodo.ui.tasks

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evveza.itodo.ui.theme.Neon

@Composable
fun SortOptionIcon(
    option: TaskSortOption,
) {
    Icon(option.icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = Neon)
}
