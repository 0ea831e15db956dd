/*
 * Serializable per-list task totals; every field except id has a default, so missing JSON keys
 * still decode.
 */
package com.evveza.itodo.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ListStatistics(
    val id: String,
    val name: String? = null,
    val icon: String? = null,
    val total: Int = 0,
    val completed: Int = 0,
    @SerialName("completion_rate") val completionRate: Double = 0.0,
)
