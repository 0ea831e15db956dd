package com.evveza.itodo.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evveza.itodo.data.model.Task

internal fun LazyListScope.AllDayItemContent(
    items: List<Task>,
    onTaskClick: (Task) -> Unit,
) {
    // One entry per task with no key, so entries are tracked by their position in the list.
    items(items) { task ->
        val color = task.eventColor()
        // Background and border come before clickable, and padding after it, so taps anywhere in
        // the padded pill count, not only on the text.
        Box(
            modifier = Modifier
                .background(
                    color = color.copy(alpha = 0.12f),
                    shape = RoundedCornerShape(8.dp),
                )
                .border(
                    width = 0.5.dp,
                    color = color.copy(alpha = 0.20f),
                    shape = RoundedCornerShape(8.dp),
                )
                .clickable { onTaskClick(task) }
                .padding(horizontal = 10.dp, vertical = 7.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dot uses the event color at full opacity, while the pill uses it at 12% for
                // the fill and 20% for the border.
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(color, CircleShape),
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = task.title,
                    color = Color(if (task.isCompleted) 0xFF9B9BA1 else 0xFF1A1A1E),
                    fontSize = 12.sp,
                    textDecoration = if (task.isCompleted) TextDecoration.LineThrough else null,
                    maxLines = 1,
                )
            }
        }
    }
}
