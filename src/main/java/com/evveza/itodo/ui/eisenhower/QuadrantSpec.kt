/*
 * Defines the four quadrants as every combination of the urgent and important flags, each with a
 * storage key and display texts. DEFAULT_ORDER joins the keys in declaration order, giving
 * "urgentImportant,importantNotUrgent,urgentNotImportant,notUrgentNotImportant".
 */
package com.evveza.itodo.ui.eisenhower

import androidx.compose.ui.graphics.Color

/** 四象限的静态配置。 */
enum class QuadrantSpec(
    val storageKey: String,
    val urgent: Boolean,
    val important: Boolean,
    val title: String,
    val subtitle: String,
    val color: Color,
    val emptyEmoji: String,
    val emptyHint: String,
) {
    URGENT_IMPORTANT("urgentImportant", true, true, "重要且紧急", "立即执行", QRed, "🚨", "优先完成这些任务"),
    IMPORTANT_NOT_URGENT("importantNotUrgent", false, true, "重要不紧急", "计划执行", QBlue, "📋", "投入精力做长期价值的事"),
    URGENT_NOT_IMPORTANT("urgentNotImportant", true, false, "紧急不重要", "委托他人", QOrange, "📨", "可考虑委托或快速处理"),
    NOT_URGENT_NOT_IMPORTANT("notUrgentNotImportant", false, false, "不紧急不重要", "果断删除", QGray, "🎮", "少花时间在这类事上");

    companion object {
        /** 默认顺序的逗号分隔键串。 */
        val DEFAULT_ORDER: String = entries.joinToString(",") { it.storageKey }
        /**
         * Matches keys exactly and case-sensitively; unknown or empty keys yield null.
         */
        fun fromKey(key: String): QuadrantSpec? = entries.firstOrNull { it.storageKey == key }
    }
}
