/*
 * Serializable list data with a required name; icon and color default to null.
 */
package com.evveza.itodo.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ListFields(
    val name: String,
    val icon: String? = null,
    val color: Long? = null
)
