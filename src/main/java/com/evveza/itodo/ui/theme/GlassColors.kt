package com.evveza.itodo.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 液态玻璃调色板，由 [LocalGlassColors] 提供，玻璃组件从中读取颜色。
 */
data class GlassColors(
    /** 主强调色：玻璃染色 */
    val tint: Color,
    /** 面板填充色（无 haze 源 / API<31 的降级填充） */
    val fill: Color,
    /** 描边色 */
    val border: Color,
    /** 浮胶 / 控件胶囊底色 */
    val pill: Color,
    /** 单元格底色 */
    val cell: Color,
    val isDark: Boolean
)
