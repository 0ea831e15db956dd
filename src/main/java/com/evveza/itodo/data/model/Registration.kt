/*
 * Serializable sign-up payload; the confirmation field uses the snake_case JSON key
 * password_confirmation.
 */
package com.evveza.itodo.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Registration(
    val email: String,
    val password: String,
    @SerialName("password_confirmation") val passwordConfirmation: String,
)
