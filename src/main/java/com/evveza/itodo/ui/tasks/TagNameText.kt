/*
 * Displays a tag's name with a leading hash sign, as 16 sp Ink text.
 */
package com.evveza.itodo.ui.tasks

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.evveza.itodo.data.model.Tag
import com.evveza.itodo.ui.theme.Ink

@Composable
fun TagNameText(
    tag: Tag,
) {
    // For example, a tag named work shows as #work.
    val text = "#${tag.name}"
    Text(text, color = Ink, fontSize = 16.sp)
}
