package com.evveza.itodo.data.model

import kotlinx.serialization.Serializable

/**
 * The toggled task comes back nested under a "task" key.
 */
@Serializable
data class ToggleTaskResponse(val task: Task)
