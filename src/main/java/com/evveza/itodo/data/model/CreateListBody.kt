/*
 * Wraps the list fields under a single taskList key, so they serialize as one nested object.
 */
package com.evveza.itodo.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateListBody(val taskList: ListFields)
