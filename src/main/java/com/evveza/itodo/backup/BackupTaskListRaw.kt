package com.evveza.itodo.backup

import kotlinx.serialization.Serializable

/**
 * A task list from the JSON. As with BackupTagRaw, missing fields take
 * their default values.
 */
@Serializable
internal data class BackupTaskListRaw(
    val id: String = "",
    val name: String = "",
    val icon: String? = null,
    val color: Long? = null,
    val position: Long? = null,
)
