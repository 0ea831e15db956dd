/*
 * Holds a date, its count and today and future flags for one heatmap cell.
 */
package com.evveza.itodo.ui.habits

data class HeatCell(
    val date: Long,
    val count: Int,
    val isToday: Boolean,
    val isFuture: Boolean,
)
