/*
 * Builds the app's light and dark looks and a window backdrop. A nullable override decides dark
 * mode and falls back to the system setting when null. ITodoTheme uses one boolean to pick both a
 * Material colour scheme and the matching glass palette, then provides them together.
 * GlassBackdrop reads the override itself, paints a vertical gradient, and layers soft radial
 * blobs over it.
 */
package com.evveza.itodo.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

// ── Accents / data colors (shared across modes) ──────────────────────────────
val Neon = Color(0xFF0A7AFF)
val Ink = Color(0xFF09090B)
val Surface = Color(0xFFF8FAFD)
val CardWhite = Color(0xFFFFFFFF)
val PriorityHigh = Color(0xFFEF4444)
val PriorityMedium = Color(0xFFF59E0B)
val PriorityLow = Color(0xFF22C55E)
val OverdueRed = Color(0xFFFF3B30)
/**
 * The leading byte is alpha, so this is a faint grey that tints whatever lies under it instead of
 * covering it.
 */
val Separator = Color(0x14808080)

// Arguments: tint, fill, border, pill, cell, isDark
val LightGlass = GlassColors(
    Color.White.copy(alpha = 0.42f),
    Color.White.copy(alpha = 0.68f),
    Color.White.copy(alpha = 0.65f),
    Color.White.copy(alpha = 0.88f),
    Color.White,
    false,
)

/**
 * The argument order is the same as LightGlass's. Border and pill are low-alpha white, so they
 * stay visible against the dark, partly see-through fill.
 */
val DarkGlass = GlassColors(
    Color(0xFF15161C).copy(alpha = 0.55f),
    Color(0xFF15161C).copy(alpha = 0.72f),
    Color.White.copy(alpha = 0.18f),
    Color.White.copy(alpha = 0.16f),
    Color(0xFF1D1E24),
    true,
)

/**
 * Code that reads this without an ITodoTheme above it gets the light palette. Because the local is
 * static, changing the provided value recomposes the whole subtree below it.
 */
val LocalGlassColors = staticCompositionLocalOf<GlassColors> { LightGlass }

/** Null = follow system. Non-null = user override (light/dark). */
val LocalDarkOverride = staticCompositionLocalOf<Boolean?> { null }

/**
 * A non-null override always wins. For example, an override of false on a phone in dark mode still
 * gives light colours.
 */
@Composable
fun resolveDark(): Boolean {
    val override = LocalDarkOverride.current
    return override ?: isSystemInDarkTheme()
}

/**
 * Background is transparent in both schemes, so surfaces painted with it let the backdrop behind
 * them show through.
 */
val LightColors = lightColorScheme(
    primary = Neon,
    onPrimary = Color.White,
    secondary = Color(0xFF3B82F6),
    background = Color.Transparent,
    onBackground = Ink,
    surface = Color(0xFFFCFCFE),
    onSurface = Ink,
    surfaceVariant = Color(0xFFEFF2F8),
    onSurfaceVariant = Color(0xFF6B6B70),
    error = PriorityHigh,
    outline = Color(0xFFD9DDE6),
)

val DarkColors = darkColorScheme(
    primary = Color(0xFF66A6FF),
    onPrimary = Ink,
    secondary = Color(0xFF3B82F6),
    background = Color.Transparent,
    onBackground = Color(0xFFEDEDEF),
    surface = Color(0xFF17181D),
    onSurface = Color(0xFFEDEDEF),
    surfaceVariant = Color(0xFF232326),
    onSurfaceVariant = Color(0xFFA0A0A6),
    error = Color(0xFFFF7B84),
    outline = Color(0xFF3A3A3E),
)

/**
 * The default darkTheme is evaluated in the caller's composition, so the override applies unless
 * the caller passes a value explicitly.
 */
@Composable
fun ITodoTheme(darkTheme: Boolean = resolveDark(), content: @Composable () -> Unit) {
    val glass = if (darkTheme) DarkGlass else LightGlass
    val scheme = if (darkTheme) DarkColors else LightColors
    MaterialTheme(colorScheme = scheme) {
        // Provided inside MaterialTheme so content sees both the scheme and the matching glass
        // colors, and text or icons drawn without a colour take the scheme's onBackground.
        CompositionLocalProvider(LocalGlassColors provides glass, LocalContentColor provides scheme.onBackground) {
            content()
        }
    }
}

/**
 * The whole-window backdrop. Paints a vertical gradient with a few soft,
 * large radial blobs. Adapts to dark/light.
 */
@Composable
fun GlassBackdrop(modifier: Modifier = Modifier) {
    // This follows the override or system setting, not any darkTheme passed to ITodoTheme, so the
    // two agree only when ITodoTheme uses its default.
    val dark = resolveDark()
    Box(
        modifier
            .background(
                if (dark) Brush.verticalGradient(
                    listOf(Color(0xFF0B0C12), Color(0xFF10121B), Color(0xFF0C0E16))
                ) else Brush.verticalGradient(
                    listOf(Color(0xFFFFFFFF), Color(0xFFF9FBFD), Color(0xFFF3F6FA))
                )
            )
            .drawBehind {
                // drawBehind draws after the background, so the blobs sit on top of the gradient.
                // Centres are fractions of the size and radii are fractions of the width. On a
                // 400-pixel-wide box, the first dark blob is centred at x = 60 with radius 360.
                if (dark) {
                    // Soft blobs on the dark ground
                    drawSoftBlob(Color(0x592A4A8F), Offset(size.width * 0.15f, size.height * 0.08f), size.width * 0.9f)
                    drawSoftBlob(Color(0x47473880), Offset(size.width * 0.95f, size.height * 0.30f), size.width * 0.8f)
                    drawSoftBlob(Color(0x331A4A6E), Offset(size.width * 0.80f, size.height * 0.88f), size.width * 0.85f)
                } else {
                    // Light mode adds a fourth, fainter blob near the lower-left corner.
                    drawSoftBlob(Color(0x40BBD4FF), Offset(size.width * 0.12f, size.height * 0.06f), size.width * 0.95f)
                    drawSoftBlob(Color(0x2CC9C2FF), Offset(size.width * 0.98f, size.height * 0.28f), size.width * 0.85f)
                    drawSoftBlob(Color(0x26FFD3E8), Offset(size.width * 0.82f, size.height * 0.92f), size.width * 0.9f)
                    drawSoftBlob(Color(0x20C3E7FF), Offset(size.width * 0.05f, size.height * 0.85f), size.width * 0.7f)
                }
            }
    )
}

/**
 * The gradient's radius equals the circle's, so the colour reaches full transparency exactly at
 * the edge and the circle has no visible rim.
 */
private fun DrawScope.drawSoftBlob(color: Color, center: Offset, radius: Float) {
    drawCircle(
        brush = Brush.radialGradient(listOf(color, Color.Transparent), center = center, radius = radius),
        radius = radius,
        center = center,
    )
}
