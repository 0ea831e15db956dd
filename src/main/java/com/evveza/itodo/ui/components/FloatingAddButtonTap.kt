/*
 * Reports a tap on the button through onClick, separately from the drag handling.
 */
package com.evveza.itodo.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.floatingAddButtonTap(
    onClick: () -> Unit,
) {
    detectTapGestures(onTap = { onClick() })
}
