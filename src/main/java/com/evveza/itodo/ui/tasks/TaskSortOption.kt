/*
 * Defines the task list's sort choices, each pairing a stored key with a display title and icon.
 * from maps a stored key back to its entry.
 */
package com.evveza.itodo.ui.tasks

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarToday
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.TextFields
import androidx.compose.ui.graphics.vector.ImageVector

enum class TaskSortOption(val raw: String, val title: String, val icon: ImageVector) {
    DEFAULT("default", "默认排序", Icons.Rounded.CheckCircle),
    PRIORITY("priority", "按优先级", Icons.Rounded.Flag),
    DUE_DATE("dueDate", "按到期时间", Icons.Rounded.CalendarToday),
    TITLE("title", "按标题", Icons.Rounded.TextFields);

    companion object {
        /**
         * Unknown or empty keys fall back to DEFAULT: "dueDate" gives DUE_DATE, but "due" gives
         * DEFAULT.
         */
        fun from(raw: String): TaskSortOption = entries.firstOrNull { it.raw == raw } ?: DEFAULT
    }
}
