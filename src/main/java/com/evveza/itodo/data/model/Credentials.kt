/*
 * Holds an email and a password as two plain strings, which serialize as two fields.
 */
package com.evveza.itodo.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Credentials(val email: String, val password: String)
