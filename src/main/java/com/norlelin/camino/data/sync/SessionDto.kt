package com.norlelin.camino.data.sync

import kotlinx.serialization.Serializable

/** A logged-in session: the bearer token and the account's display name. */
@Serializable
data class SessionDto(
    val token: String,
    val displayName: String,
)
