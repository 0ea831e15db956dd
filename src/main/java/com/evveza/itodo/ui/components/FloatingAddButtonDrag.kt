/*
 * Lets the user drag a floating button inside its container. Offsets are measured from its resting
 * corner, so they are zero or negative. During a drag, horizontal motion snaps an Animatable
 * instantly. On release, it springs to the nearer side edge and reports both offsets through
 * onOffsetChange. Vertical motion writes offsetY directly, clamped above the bottom padding.
 */
package com.evveza.itodo.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.floatingAddButtonDrag(
    dragging: MutableState<Boolean>,
    animX: Animatable<Float, AnimationVector1D>,
    onOffsetChange: ((Float, Float) -> Unit)?,
    scope: CoroutineScope,
    containerSize: MutableState<IntSize>,
    offsetY: MutableFloatState,
    bottomPadding: Dp,
) {
    detectDragGestures(
        onDragStart = { dragging.value = true },
        onDragEnd = {
            dragging.value = false
            val btnPx = 54.dp.toPx()
            val sidePaddingPx = 18.dp.toPx()
            // Snap to whichever horizontal edge is closer
            val gap = containerSize.value.width - btnPx - (sidePaddingPx * 2)
            val targetX = if (containerSize.value.width > 0 && animX.value < -(gap / 2f)) {
                -gap
            } else {
                // With a width of 400px at one pixel per dp, gap is 310. An offset past -155 goes
                // to -310, otherwise to 0. An unmeasured zero width also gives 0.
                0f
            }
            onOffsetChange?.invoke(targetX, offsetY.floatValue)
            scope.launch {
                animX.animateTo(targetX, spring(stiffness = 400f))
            }
        },
        onDragCancel = {
            dragging.value = false
        },
        onDrag = { change, dragAmount ->
            change.consume()
            val btnPx = 54.dp.toPx()
            val sidePaddingPx = 18.dp.toPx()
            if (containerSize.value.width > 0) {
                val gap = containerSize.value.width - btnPx - (sidePaddingPx * 2)
                val newX = animX.value + dragAmount.x
                val targetX = newX.coerceIn(-gap, 0f)
                // snapTo suspends, so each drag step launches it. The clamp keeps the button
                // between the right edge at 0 and the left edge at -gap.
                scope.launch {
                    animX.snapTo(targetX)
                }
            }
            // Keep the button vertically within the container above the bottom padding; a container
            // still too short for it leaves no room to move up.
            val maxUp = (24.dp.toPx() - (containerSize.value.height - bottomPadding.toPx()) + btnPx).coerceAtMost(0f)
            val maxDown = 0f
            offsetY.floatValue = (offsetY.floatValue + dragAmount.y).coerceIn(maxUp, maxDown)
        },
    )
}
