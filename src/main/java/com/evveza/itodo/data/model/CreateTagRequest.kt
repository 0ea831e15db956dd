/*
 * Wraps the tag input under a single tag key, so it serializes as one nested object.
 */
package com.evveza.itodo.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateTagRequest(val tag: TagInput)
