/*
 * Declares the JSON-serializable task record, mapping snake_case keys to properties and deriving
 * two flags from the repeat code and due date.
 */
package com.evveza.itodo.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from decoded JSON and then take those defaults, so only
 * id and title are required.
 */
@Serializable
data class Task(
    val id: String,
    val title: String,
    val description: String? = null,
    @SerialName("is_completed") val isCompleted: Boolean = false,
    @SerialName("is_inbox") val isInbox: Boolean = false,
    @SerialName("is_trashed") val isTrashed: Boolean = false,
    @SerialName("list_id") val listId: String? = null,
    @SerialName("due_date") val dueDate: String? = null,
    @SerialName("reminder_type") val reminderType: Int = 0,
    val priority: Int = 0,
    val repeat: Int = 0,
    @SerialName("repeat_weekdays") val repeatWeekdays: Int = 0,
    @SerialName("repeat_end_date") val repeatEndDate: String? = null,
    val position: Long? = null,
    @SerialName("recur_count") val recurCount: Int? = null,
    @SerialName("completed_count") val completedCount: Int? = null,
    @SerialName("completed_at") val completedAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("list_name") val listName: String? = null,
    val tags: List<Tag>? = null,
    val subtasks: List<Subtask>? = null
) {
    /**
     * Any nonzero repeat code counts, so repeat 5 gives true and 0 gives false.
     */
    val isRecurring: Boolean get() = repeat != 0
    /**
     * Needs both repeat 5 and a due date, so repeat 5 with a null dueDate gives false here while
     * isRecurring stays true.
     */
    val isAnniversary: Boolean get() = repeat == 5 && dueDate != null
}
