/*
 * Tag fields without id or count: a name and optional color.
 */
package com.evveza.itodo.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TagInput(
    val name: String,
    val color: Long? = null,
)
