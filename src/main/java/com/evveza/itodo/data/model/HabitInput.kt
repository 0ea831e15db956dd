package com.evveza.itodo.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 创建/编辑习惯请求 */
@Serializable
data class HabitInput(
    val name: String,
    val frequency: String,
    @SerialName("target_days") val targetDays: Int,
    @SerialName("habit_type") val habitType: String,
    val note: String? = null,
    val color: String = "",
    val icon: String = "",           // 图标标识
    @SerialName("reminder_type") val reminderType: Int = 0,
    @SerialName("reminder_time") val reminderTime: String? = null,
    val weekdays: Int? = null,
)
