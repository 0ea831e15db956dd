/*
 * Draws a 54 dp circular glass button with a plus icon. It is pinned to the bottom-end corner and
 * shifted by the shared animX and offsetY values. The caller owns all of the state it uses: the
 * horizontal Animatable, the vertical offset, the dragging flag and the container size. It passes
 * that state, together with the callbacks and coroutine scope, to separate tap and drag gesture
 * handlers. While a drag is in progress, the dragging flag raises the shadow.
 */
package com.evveza.itodo.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.evveza.itodo.ui.theme.glassPanel
import com.evveza.itodo.ui.theme.Neon

import dev.chrisbanes.haze.HazeState

import kotlinx.coroutines.CoroutineScope

import kotlin.math.roundToInt

/**
 * The receiver only makes this callable inside an AnimatedVisibility content block; the body uses
 * nothing from the scope.
 */
@Composable
internal fun AnimatedVisibilityScope.FloatingAddButtonContent(
    bottomPadding: Dp,
    animX: Animatable<Float, AnimationVector1D>,
    offsetY: MutableFloatState,
    glassState: HazeState,
    onClick: () -> Unit,
    onOffsetChange: (Float, Float) -> Unit,
    scope: CoroutineScope,
    dragging: MutableState<Boolean>,
    containerSize: MutableState<IntSize>,
) {
    // This fixed right inset and the caller's bottomPadding place the button's resting corner
    // before any offset is applied.
    val rightPadding = 18.dp

    // Offset goes after padding, so the position is the padded corner plus (animX, offsetY),
    // rounded to whole pixels. The lambda form reads both values during placement rather than
    // composition.
    Box(
        modifier = Modifier
            .padding(0.dp, 0.dp, rightPadding, bottomPadding)
            .offset { IntOffset(animX.value.roundToInt(), offsetY.floatValue.roundToInt()) },
        contentAlignment = Alignment.BottomEnd
    ) {
        // Shadow comes before glassPanel so it draws behind the glass. Both, and both pointer
        // handlers, cover only the 54 dp circle.
        Box(
            modifier = Modifier
                .size(54.dp)
                .shadow(
                    elevation = if (dragging.value) 14.dp else 8.dp,
                    shape = CircleShape
                )
                .glassPanel(glassState, shape = CircleShape)
                .pointerInput(Unit) { floatingAddButtonTap(onClick) }
                .pointerInput(bottomPadding) {
                    // Keying on bottomPadding restarts this drag handler when the padding changes,
                    // so it always receives the current value. The tap handler, keyed on Unit, is
                    // started only once.
                    floatingAddButtonDrag(dragging, animX, onOffsetChange, scope, containerSize, offsetY, bottomPadding)
                },
            contentAlignment = Alignment.Center
        ) {
            // The contentDescription string is what accessibility services announce for this
            // icon-only button.
            Icon(
                Icons.Filled.Add,
                contentDescription = "新建任务",
                modifier = Modifier.size(26.dp),
                tint = Neon
            )
        }
    }
}
