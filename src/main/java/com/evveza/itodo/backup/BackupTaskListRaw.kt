package com.evveza.itodo.backup

import kotlinx.serialization.Serializable

/**
 * Task list dal JSON. Come per BackupTagRaw, i campi mancanti assumono
 * i valori di default.
 */
@Serializable
internal data class BackupTaskListRaw(
    val id: String = "",
    val name: String = "",
    val icon: String? = null,
    val color: Long? = null,
    val position: Long? = null,
)
