package com.evveza.itodo.backup

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Raw JSON-decoded shape of a backed-up task. */
@Serializable
internal data class BackupTaskRaw(
    val id:           String              = "",
    val title:        String              = "",
    val description:  String?            = null,
    @SerialName("list_id")
    val listId:       String?             = null,
    @SerialName("tag_ids")
    val tagIds:       List<String>        = emptyList(),
    val priority:     Int                 = 0,
    @SerialName("is_completed")
    val isCompleted:  Boolean             = false,
    @SerialName("due_date")
    val dueDate:      String?             = null,
    @SerialName("reminder_type")
    val reminderType: Int?                = null,
    val repeat:          Int             = 0,
    @SerialName("repeat_weekdays")
    val repeatWeekdays: Int             = 0,
    @SerialName("repeat_end_date")
    val repeatEndDate:  String?         = null,
)
