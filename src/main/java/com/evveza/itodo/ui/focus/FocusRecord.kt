/*
 * Serializable focus-session entry; taskTitle defaults to null and mode to "countDown" when
 * absent.
 */
package com.evveza.itodo.ui.focus

import kotlinx.serialization.Serializable

@Serializable
internal data class FocusRecord(val date: Long, val durationMinutes: Int, val taskTitle: String? = null, val mode: String = "countDown")
