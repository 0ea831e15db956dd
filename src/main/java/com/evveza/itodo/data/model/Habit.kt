/*
 * Holds one habit as a kotlinx.serialization record, mapping snake_case keys such as target_days
 * onto camelCase properties; every field except id and name has a default, so payloads omitting
 * them still decode.
 */
package com.evveza.itodo.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Progress fields like streak, weekLogs and monthlyData default to null rather than zero, so
 * absent data stays distinguishable from an empty count.
 */
@Serializable
data class Habit(
    val id: String,
    val name: String,
    val frequency: String = "daily",
    @SerialName("target_days") val targetDays: Int = 7,
    @SerialName("habit_type") val habitType: String = "build",
    val note: String? = null,
    val color: String? = null,
    val icon: String? = null,
    val position: Long = 0,
    @SerialName("reminder_type") val reminderType: Int = 0,
    @SerialName("reminder_time") val reminderTime: String? = null,
    val weekdays: Int? = null,
    @SerialName("done_today") val doneToday: Boolean? = null,
    val streak: Int? = null,
    @SerialName("this_week_count") val thisWeekCount: Int? = null,
    @SerialName("week_logs") val weekLogs: List<String>? = null,
    @SerialName("monthly_data") val monthlyData: Map<String, Boolean>? = null,
)
