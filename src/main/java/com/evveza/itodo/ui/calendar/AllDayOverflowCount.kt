package com.evveza.itodo.ui.calendar

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evveza.itodo.data.model.Task

// Shows how many all-day tasks exceed the display limit.
internal fun LazyListScope.AllDayOverflowCount(tasks: List<Task>) {
    item {
        // Expects the full task list, not the shown slice: 9 tasks against a limit of 6 shows
        // "+3".
        Text(
            text = "+${tasks.size - AllDayDisplayLimit}",
            color = Color(0xFF9B9BA1),
            fontSize = 12.sp,
            modifier = Modifier.padding(vertical = 8.dp),
        )
    }
}
