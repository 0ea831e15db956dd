/*
 * Serializable per-date record of created and completed counts, read from snake_case keys.
 */
package com.evveza.itodo.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Either count missing from the input decodes as zero.
 */
@Serializable
data class DayStatistics(
    val date: String,
    @SerialName("created_count") val createdCount: Int = 0,
    @SerialName("completed_count") val completedCount: Int = 0
)
