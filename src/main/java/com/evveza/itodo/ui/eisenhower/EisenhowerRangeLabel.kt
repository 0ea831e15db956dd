package com.evveza.itodo.ui.eisenhower

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evveza.itodo.ui.theme.Neon

/**
 * Only the range equal to st.value is drawn in neon; all others use onSurface.
 */
@Composable
internal fun RangeLabel(r: EisenRange, st: MutableState<EisenRange>) = Text(
    r.title,
    color = if (st.value == r) Neon else MaterialTheme.colorScheme.onSurface,
)
