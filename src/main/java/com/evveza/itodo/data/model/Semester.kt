package com.evveza.itodo.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Dates are "yyyy-MM-dd" text; they decode as null when absent.
 */
@Serializable
data class Semester(
    val id: String,
    val name: String,
    @SerialName("start_date") val startDate: String? = null,
    @SerialName("end_date") val endDate: String? = null,
)
