package com.evveza.itodo.ui.eisenhower

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evveza.itodo.ui.theme.Neon

/**
 * Only the range equal to selectedRange.value is drawn in neon; all others use onSurface.
 */
@Composable
internal fun RangeLabel(range: EisenRange, selectedRange: MutableState<EisenRange>) = Text(
    range.title,
    color = if (selectedRange.value == range) Neon else MaterialTheme.colorScheme.onSurface,
)
