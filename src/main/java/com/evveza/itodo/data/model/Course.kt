package com.evveza.itodo.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * dayOfWeek is 1-based (1 = 周一); times are "HH:mm" text.
 */
@Serializable
data class Course(
    val id: String,
    val name: String,
    @SerialName("day_of_week") val dayOfWeek: Int,
    @SerialName("start_time") val startTime: String,
    @SerialName("end_time") val endTime: String,
    val location: String? = null,
    val teacher: String? = null,
    val color: String? = null,
    @SerialName("semester_id") val semesterId: String? = null,
)
