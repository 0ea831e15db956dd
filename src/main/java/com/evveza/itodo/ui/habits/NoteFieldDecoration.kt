/*
 * Wraps a text field's inner content in a padded box at least 64 dp tall. When the note holds an
 * empty string, it shows a grey placeholder label in the same top-start spot where typed text
 * appears.
 */
package com.evveza.itodo.ui.habits

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun NoteFieldDecoration(
    note: MutableState<String>,
    inner: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier
            .heightIn(min = 64.dp)
            .padding(horizontal = 12.dp, vertical = 12.dp),
    ) {
        // Placeholder while the note is empty
        if (note.value.isEmpty()) {
            Text(
                "备注（可选）",
                fontSize = 14.sp,
                color = Color(0xFFC4C4CA),
            )
        }
        // Called after the placeholder, so the editable text and cursor are drawn on top of it.
        // The placeholder disappears once note.value has any character.
        inner()
    }
}
