/*
 * Serializable subtask record; done defaults to false when absent from input.
 */
package com.evveza.itodo.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Subtask(
    val id: String,
    val title: String,
    val done: Boolean = false,
)
