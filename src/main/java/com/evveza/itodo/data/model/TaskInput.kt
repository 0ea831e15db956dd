/*
 * Holds a task's fields as a serializable payload, mapping camelCase properties to snake_case keys
 * such as due_date and tag_ids.
 */
package com.evveza.itodo.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only title must be given; every other field falls back to null, zero or an empty list.
 */
@Serializable
data class TaskInput(
    val title: String,
    val description: String? = null,
    @SerialName("due_date") val dueDate: String? = null,
    val priority: Int = 0,
    @SerialName("list_id") val listId: String? = null,
    @SerialName("tag_ids") val tagIds: List<String> = emptyList(),
    @SerialName("reminder_type") val reminderType: Int = 0,
    val repeat: Int = 0,
    @SerialName("repeat_weekdays") val repeatWeekdays: Int = 0,
    @SerialName("is_completed") val isCompleted: Boolean? = null,
    @SerialName("repeat_end_date") val repeatEndDate: String? = null,
)
