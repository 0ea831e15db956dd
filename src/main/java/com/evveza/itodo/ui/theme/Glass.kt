/*
 * Gives Compose UI a frosted-glass look. A remembered HazeState links content marked with
 * glassSource to panels drawn with glassPanel, which blur that content beneath them. Both calls
 * must share one state for the blur to appear. Panel colours are read from LocalGlassColors.
 */
package com.evveza.itodo.ui.theme

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.haze
import dev.chrisbanes.haze.hazeChild

/** 创建绘有内容的玻璃源；实际渲染在其之上的面板会被模糊。 */
@Composable
fun rememberGlassState(): HazeState = remember { HazeState() }

fun Modifier.glassSource(state: HazeState): Modifier = this.haze(state)

/**
 * 液态玻璃面板：先模糊已绘制内容，再叠加染色与反射描边。
 * state 为 null 或 API < 31 时改用实色底 + 同样的描边（优雅降级）。
 */
@Composable
fun Modifier.glassPanel(state: HazeState?, shape: Shape): Modifier {
    // Read during composition, so a change to LocalGlassColors recomposes the panel with the new
    // palette.
    val colors = LocalGlassColors.current
    // Clipping comes first so the blur or fill stays inside the shape, and the border then follows
    // that same shape.
    return this
        .clip(shape)
        .let { base ->
            if (state != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                base.hazeChild(
                    state = state,
                    shape = shape,
                    style = HazeStyle(
                        backgroundColor = if (colors.isDark) Color(0xFF15161C) else Color.White,
                        tints = listOf(HazeTint(colors.tint)),          // 主题强调色染色
                        blurRadius = 20.dp,
                        noiseFactor = 0.03f,
                        fallbackTint = HazeTint(colors.fill)            // haze 不可用时的内部降级
                    )
                )
            } else {
                // Uses the same fill colour as the blur's fallbackTint, so both degraded paths
                // look alike.
                base.background(colors.fill)
            }
        }
        // “边缘光”描边：上边更亮 → 下边更淡，浅/深两套各自调优。
        .border(
            width = 1.dp,
            brush = Brush.verticalGradient(
                colors = if (colors.isDark) {
                    // The dark rim fades from alpha 0.22 at the top to 0.06 at the bottom. The
                    // light rim below goes from 0.9 to 0.30.
                    listOf(Color.White.copy(alpha = 0.22f), Color.White.copy(alpha = 0.06f))
                } else {
                    listOf(Color.White.copy(alpha = 0.9f), Color.White.copy(alpha = 0.30f))
                }
            ),
            shape = shape
        )
}
