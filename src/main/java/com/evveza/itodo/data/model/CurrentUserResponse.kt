/*
 * Serializable wrapper holding exactly one User under the key user.
 */
package com.evveza.itodo.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CurrentUserResponse(val user: User)
