/*
 * Holds one ride's summary figures for serialization during sync.
 */
package com.norlelin.camino.data.sync

import kotlinx.serialization.Serializable

/**
 * Only shareUrl may be absent from decoded input; it then defaults to null.
 */
@Serializable
data class RideSummaryDto(
    val id: Long,
    val name: String,
    val profile: String,
    val startedAt: Long,
    val endedAt: Long,
    val distanceMeters: Double,
    val ascentMeters: Double,
    val descentMeters: Double,
    val durationSeconds: Long,
    val shareUrl: String? = null,
)
