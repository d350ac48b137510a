package com.norlelin.camino.data.sync

import kotlinx.serialization.Serializable

/**
 * Request body for creating a share. Both fields are optional.
 */
@Serializable
data class ShareRequestDto(
    val privacyRadiusMeters: Int? = null,
    val expiresInDays: Int? = null,
)
