package com.norlelin.camino.data.sync

import kotlinx.serialization.Serializable

/** A share link with its optional expiry and privacy radius. */
@Serializable
data class ShareDto(
    val url: String,
    val expiresAt: Long? = null,
    val privacyRadiusMeters: Int,
)
