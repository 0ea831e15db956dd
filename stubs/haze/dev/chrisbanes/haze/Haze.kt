// Stand-in for the blur library dev.chrisbanes.haze, which no registry here serves: only what
// ui/theme/Glass.kt calls. It does not blur: a panel draws its style's background and tints over
// whatever lies beneath it, clipped to its shape.
package dev.chrisbanes.haze

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Links the content drawn under [haze] with the panels drawn with [hazeChild]. */
class HazeState

data class HazeTint(val color: Color)

data class HazeStyle(
    val backgroundColor: Color = Color.Unspecified,
    val tints: List<HazeTint> = emptyList(),
    val blurRadius: Dp = 0.dp,
    val noiseFactor: Float = 0f,
    val fallbackTint: HazeTint? = null,
)

/** Marks the content a panel would blur; the stand-in leaves it as drawn. */
fun Modifier.haze(state: HazeState): Modifier = this

/** The panel: its background colour made translucent, then its tints, in [shape]. */
fun Modifier.hazeChild(state: HazeState, shape: Shape, style: HazeStyle): Modifier {
    var m = this
    if (style.backgroundColor != Color.Unspecified) m = m.background(style.backgroundColor.copy(alpha = 0.85f), shape)
    for (tint in style.tints) m = m.background(tint.color, shape)
    return m
}
