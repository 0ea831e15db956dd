/*
 * Binds the caller's note string to a full-width text field. Each edit writes the new text back
 * into that MutableState. Drawing is handed to NoteFieldDecoration, which gets the same state so
 * its placeholder can react when the note becomes empty.
 */
package com.evveza.itodo.ui.habits

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.evveza.itodo.ui.theme.Ink
import com.evveza.itodo.ui.theme.Neon

@Composable
internal fun ColumnScope.NoteSection(
    note: MutableState<String>,
) {
    // BasicTextField expects its decoration box to call the inner text field exactly once;
    // NoteFieldDecoration makes that call.
    BasicTextField(
        value = note.value,
        onValueChange = { note.value = it },
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(color = Ink, fontSize = 14.sp),
        cursorBrush = SolidColor(Neon),
        decorationBox = { inner ->
            NoteFieldDecoration(note, inner)
        },
    )
}
