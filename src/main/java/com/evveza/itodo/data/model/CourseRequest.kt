package com.evveza.itodo.data.model

import kotlinx.serialization.Serializable

/**
 * Wraps the input under key "course", taken from the property name.
 */
@Serializable
data class CourseRequest(val course: CourseInput)
