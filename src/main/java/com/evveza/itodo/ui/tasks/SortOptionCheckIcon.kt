package com.evveza.itodo.ui.tasks

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evveza.itodo.ui.theme.Neon

/**
 * Shows a check only beside the option matching the current sort. Every other option renders
 * nothing.
 */
@Composable
private fun SortOptionCheckIcon(
    option: TaskSortOption,
    sortOption: MutableState<TaskSortOption>,
) {
    if (sortOption.value == option) {
        Icon(Icons.Rounded.Check, contentDescription = "已选中", Modifier.size(18.dp), tint = Neon)
    }
}
