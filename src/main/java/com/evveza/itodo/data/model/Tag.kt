/*
 * Serializable tag whose color and count are optional; the count maps to the key task_count.
 */
package com.evveza.itodo.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Tag(
    val id: String,
    val name: String,
    val color: Long? = null,
    @SerialName("task_count") val taskCount: Int? = null,
)
