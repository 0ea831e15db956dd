/*
 * Serializable per-date habit entry, completed by default; completedAt serializes under
 * completed_at.
 */
package com.evveza.itodo.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HabitLog(
    val date: String,
    val completed: Boolean = true,
    @SerialName("completed_at") val completedAt: String? = null
)
