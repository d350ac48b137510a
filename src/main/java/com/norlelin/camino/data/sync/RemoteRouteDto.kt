package com.norlelin.camino.data.sync

import kotlinx.serialization.Serializable

/** A route stored on the server, with its geometry, waypoints and steps. */
@Serializable
data class RemoteRouteDto(
    val id: Long,
    val name: String,
    val profile: String,
    val points: List<RidePointDto>,
    val waypoints: List<RidePointDto> = emptyList(),
    val steps: List<RemoteStepDto> = emptyList(),
    val distanceMeters: Double,
    val durationSeconds: Double,
    val ascentMeters: Double,
    val descentMeters: Double,
)
