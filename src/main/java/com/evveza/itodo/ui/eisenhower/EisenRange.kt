/*
 * Enumerates four time ranges, each paired with its display title string.
 */
package com.evveza.itodo.ui.eisenhower

internal enum class EisenRange(val title: String) { ALL("全部"), TODAY("今天"), WEEK("最近 7 天"), MONTH("本月") }
