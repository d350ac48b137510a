/*
 * Serializable record of one step: instruction text, maneuver and distance in meters.
 */
package com.norlelin.camino.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class RemoteStepDto(
    val instruction: String,
    val maneuver: String,
    val distanceMeters: Double,
)
