package com.evveza.itodo.data.model

import kotlinx.serialization.Serializable

/**
 * Wraps the input under key "semester", taken from the property name.
 */
@Serializable
data class SemesterRequest(val semester: SemesterInput)
