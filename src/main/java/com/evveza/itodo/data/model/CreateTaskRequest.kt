/*
 * Wraps the task input under a single task key, so it serializes as one nested object.
 */
package com.evveza.itodo.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateTaskRequest(val task: TaskInput)
