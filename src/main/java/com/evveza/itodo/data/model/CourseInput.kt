package com.evveza.itodo.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 创建/编辑课程请求 */
@Serializable
data class CourseInput(
    val name: String,
    @SerialName("day_of_week") val dayOfWeek: Int,
    @SerialName("start_time") val startTime: String,
    @SerialName("end_time") val endTime: String,
    val location: String? = null,
    val teacher: String? = null,
    val color: String = "",
    @SerialName("semester_id") val semesterId: String? = null,
)
