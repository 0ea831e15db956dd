/*
 * Holds fixed emoji choices for an icon picker: one flat suggestion list and six named groups, all
 * read-only constants with no shared state.
 */
package com.evveza.itodo.ui.components

/** 图标选择建议。 */
object EmojiIcons {
    /**
     * Forty emoji in one flat list; the grouped map below reuses many of them but also adds some
     * not found here, such as 🍳 under 生活.
     */
    val suggestions = listOf(
        "📋", "✅", "📌", "🗂️", "🎯", "⭐", "🔥", "💡", "🌱", "🚀",
        "💼", "🏠", "📚", "✏️", "🎓", "🧪", "🎨", "🎵", "🏃", "💪",
        "🧘", "☕", "🍎", "💧", "🛒", "💰", "✈️", "🎁", "❤️", "🌿",
        "🌙", "☀️", "📷", "🎬", "🎮", "🧹", "🛠️", "💊", "🐾", "🌍",
    )

    /** 图标选择器的分类预设。 */
    val categories: Map<String, List<String>> = mapOf(
        "常用" to listOf("📋", "✅", "📌", "🎯", "⭐", "🔥", "💡", "🌱", "🚀", "💼"),
        "生活" to listOf("🏠", "🛒", "💰", "🍳", "🧹", "🛠️", "💊", "🐾", "🎁", "☕"),
        "学习" to listOf("📚", "✏️", "🎓", "🧪", "📝", "🖥️", "🔬", "📐", "🗂️", "🧠"),
        "健康" to listOf("🏃", "💪", "🧘", "🍎", "💧", "🥗", "😴", "⚽", "🚴", "🏊"),
        "娱乐" to listOf("🎨", "🎵", "📷", "🎬", "🎮", "✈️", "🌍", "🎉", "🎸", "🎲"),
        "情感" to listOf("❤️", "🌿", "🌙", "☀️", "🍀", "🌸", "🤝", "💐", "🙏", "😊"),
    )
}
