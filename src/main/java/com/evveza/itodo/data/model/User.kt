package com.evveza.itodo.data.model

import kotlinx.serialization.Serializable

/**
 * Every field may be missing from the payload and decodes as null.
 */
@Serializable
data class User(
    val id: String? = null,
    val email: String? = null,
)
