/*
 * Bundles one habit with its logs and a string-keyed boolean map for JSON serialization.
 */
package com.evveza.itodo.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent logs or monthly_data decode as empty; monthlyData is named monthly_data in JSON.
 */
@Serializable
data class HabitDetail(
    val habit: Habit,
    val logs: List<HabitLog> = emptyList(),
    @SerialName("monthly_data") val monthlyData: Map<String, Boolean> = emptyMap()
)
