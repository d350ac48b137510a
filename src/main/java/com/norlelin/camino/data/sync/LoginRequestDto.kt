package com.norlelin.camino.data.sync

import kotlinx.serialization.Serializable

/** Body of a login or a registration; displayName only for the latter. */
@Serializable
data class LoginRequestDto(
    val email: String,
    val password: String,
    val deviceName: String,
    val displayName: String? = null,
)
