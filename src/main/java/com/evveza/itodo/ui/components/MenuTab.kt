/*
 * Defines the app's navigation tabs, each pairing a stable string key with a display title and a
 * Material icon. The companion object maps a stored key back to its tab and declares a primary-tab
 * count.
 */
package com.evveza.itodo.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.EventNote
import androidx.compose.material.icons.automirrored.rounded.ListAlt
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Cake
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Grass
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 页签定义。
 */
enum class MenuTab(
    val raw: String,
    val title: String,
    val icon: ImageVector,
) {
    /**
     * Declaration order is the order entries returns, so it is also the order from searches;
     * changing a raw string makes from return null for the old value.
     */
    TASKS("tasks", "任务", Icons.AutoMirrored.Rounded.ListAlt),
    CALENDAR("calendar", "日历", Icons.Rounded.CalendarMonth),
    EISENHOWER("eisenhower", "四象限", Icons.Rounded.GridView),
    FOCUS("focus", "专注", Icons.Rounded.Timer),
    HABITS("habits", "习惯", Icons.Rounded.Grass),
    TIMETABLE("timetable", "课程", Icons.AutoMirrored.Rounded.EventNote),
    STATS("stats", "统计", Icons.Rounded.BarChart),
    ANNIVERSARY("anniversary", "纪念日", Icons.Rounded.Cake),
    SETTINGS("settings", "设置", Icons.Rounded.Settings);

    companion object {
        /** 主要页签数量。 */
        const val PRIMARY_COUNT = 4
        /**
         * Linear, case-sensitive scan over the nine entries; an unknown or empty string yields
         * null instead of throwing as valueOf would.
         */
        fun from(raw: String): MenuTab? = entries.find { it.raw == raw }
    }
}
