package com.evveza.itodo.data.model

import kotlinx.serialization.Serializable

/**
 * The day to check in, sent as {"date": "yyyy-MM-dd"}.
 */
@Serializable
data class CatchUpRequest(val date: String)
