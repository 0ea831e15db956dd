/*
 * Serializable placeholder with one field, unit, which defaults to zero.
 */
package com.evveza.itodo.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EmptyBody(val unit: Int = 0)
