package com.evveza.itodo.ui.habits

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evveza.itodo.ui.components.EmojiIcon
import com.evveza.itodo.ui.theme.Ink
import com.evveza.itodo.ui.theme.Neon

/**
 * All form state is owned by the caller; this content only reads and writes the passed
 * MutableStates.
 */
@Composable
internal fun ColumnScope.HabitFormSheetContent(
    showEmojiPicker: MutableState<Boolean>,
    emoji: MutableState<String>,
    name: MutableState<String>,
    habitType: MutableState<String>,
    colorHex: MutableState<String>,
    showSpectrum: MutableState<Boolean>
) {
    // Emoji + name row
    Row(
        Modifier
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f))
                .border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
                .clickable { showEmojiPicker.value = true },
            contentAlignment = Alignment.Center
        ) {
            EmojiIcon(emoji.value, name.value, iconSize = 20)
        }
        Spacer(Modifier.width(12.dp))
        BasicTextField(
            value = name.value,
            onValueChange = { name.value = it },
            textStyle = TextStyle(color = Ink, fontSize = 16.sp),
            cursorBrush = SolidColor(Neon),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            decorationBox = { inner ->
                if (name.value.isEmpty()) {
                    // The placeholder appears only while the name is empty, and inner() is still
                    // drawn so the cursor stays visible.
                    Text("习惯名...", color = MaterialTheme.colorScheme.outline, fontSize = 16.sp)
                }
                inner()
            }
        )
    }

    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))

    // Type selector
    FormPickerRow("类型", HABIT_TYPE_OPTIONS, habitType.value) { habitType.value = it }

    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))

    // Color selector
    Column(Modifier
        .padding(horizontal = 12.dp, vertical = 12.dp)) {
        Text("颜色", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        Spacer(Modifier.height(10.dp))
        // A color counts as custom whenever it matches no preset string exactly, so the custom dot
        // then shows as selected and no preset does.
        val isCustom = colorHex.value !in HABIT_PRESET_COLORS
        // One custom slot is appended after the presets; its hex is never read, only the flag
        // marks it.
        val colorItems = HABIT_PRESET_COLORS.map { it to false } + listOf("" to true)
        // Rows hold six dots, so with 11 presets the 12 items fill two rows and the custom slot
        // ends the last row.
        colorItems.chunked(6).forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                row.forEach { (hex, isCustomSlot) ->
                    if (isCustomSlot) {
                        // If the current hex cannot be parsed, the custom dot falls back to neon.
                        val customColor = parseHexColor(colorHex.value) ?: Neon
                        // Tapping the custom dot only opens the spectrum; colorHex is left
                        // unchanged here.
                        CustomColorDot(customColor, isCustom) { showSpectrum.value = true }
                    } else {
                        val selected = colorHex.value == hex
                        ColorDot(hex, selected) { colorHex.value = hex }
                    }
                }
            }
        }
    }
}
