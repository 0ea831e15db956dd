package com.evveza.itodo.backup

import kotlinx.serialization.Serializable

/**
 * A tag from the JSON. Missing fields take their default values.
 */
@Serializable
internal data class BackupTagRaw(
    val id: String = "",
    val name: String = "",
    val color: Long? = null,
)
