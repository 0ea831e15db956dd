/*
 * Wraps a HabitInput under a single habit property for serialization.
 */
package com.evveza.itodo.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HabitRequest(
    val habit: HabitInput
)
