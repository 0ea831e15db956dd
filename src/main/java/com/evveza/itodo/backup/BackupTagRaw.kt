package com.evveza.itodo.backup

import kotlinx.serialization.Serializable

/**
 * Tag dal JSON. I campi mancanti assumono i valori di default.
 */
@Serializable
internal data class BackupTagRaw(
    val id: String = "",
    val name: String = "",
    val color: Long? = null,
)
