/*
 * Top-level shape of a serialized backup, grouping task lists, tags and tasks.
 */
package com.evveza.itodo.backup

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each list defaults to empty, so input missing a key still decodes.
 */
@Serializable
internal data class BackupDataRaw(
    @SerialName("task_lists") val taskLists: List<BackupTaskListRaw> = emptyList(),
    val tags: List<BackupTagRaw> = emptyList(),
    val tasks: List<BackupTaskRaw> = emptyList()
)
