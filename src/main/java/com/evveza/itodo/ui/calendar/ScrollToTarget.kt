/*
 * Suspends while animating the scroll state to an absolute pixel offset.
 */
package com.evveza.itodo.ui.calendar

import androidx.compose.foundation.ScrollState

internal suspend fun scrollToTarget(scroll: ScrollState, target: Int) {
    scroll.animateScrollTo(target)
}
