/*
 * Shows a sort option's title in the same 16 sp Ink style as the other row labels.
 */
package com.evveza.itodo.ui.tasks

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.evveza.itodo.ui.theme.Ink

/** 排序方式的标题文字。 */
@Composable
fun SortOptionTitle(
    option: TaskSortOption,
) {
    Text(option.title, color = Ink, fontSize = 16.sp)
}
