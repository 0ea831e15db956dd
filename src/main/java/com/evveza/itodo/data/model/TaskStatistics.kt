/*
 * Carries task counts and summaries through kotlinx.serialization, mapping snake_case JSON keys
 * onto camelCase properties.
 */
package com.evveza.itodo.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that omits any key still decodes, leaving zero counts, a
 * 0.0 rate or empty collections; no value is computed or cross-checked here.
 */
@Serializable
data class TaskStatistics(
    val total: Int = 0,
    val completed: Int = 0,
    val active: Int = 0,
    val overdue: Int = 0,
    @SerialName("due_today") val dueToday: Int = 0,
    @SerialName("created_today") val createdToday: Int = 0,
    @SerialName("completed_today") val completedToday: Int = 0,
    @SerialName("completion_rate") val completionRate: Double = 0.0,
    @SerialName("by_priority") val byPriority: Map<String, Int> = emptyMap(),
    @SerialName("last_7_days") val last7Days: List<DayStatistics> = emptyList(),
    @SerialName("by_list") val byList: List<ListStatistics> = emptyList()
)
