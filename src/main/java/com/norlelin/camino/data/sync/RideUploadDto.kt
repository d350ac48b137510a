package com.norlelin.camino.data.sync

import kotlinx.serialization.Serializable

/** A finished ride as sent to the server, with its track. */
@Serializable
data class RideUploadDto(
    val name: String,
    val profile: String,
    val startedAtMillis: Long,
    val endedAtMillis: Long,
    val distanceMeters: Double,
    val ascentMeters: Double,
    val descentMeters: Double,
    val totalTimeSeconds: Long,
    val points: List<RidePointDto>,
)
