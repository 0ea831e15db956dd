/*
 * Serializable task list record; id and name are required, other fields default to null, and
 * tasksCount reads the tasks_count key.
 */
package com.evveza.itodo.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TaskList(
    val id: String,
    val name: String,
    val icon: String? = null,
    val color: Long? = null,
    val position: Long? = null,
    @SerialName("tasks_count") val tasksCount: Int? = null,
)
