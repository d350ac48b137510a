package com.norlelin.camino.data

import kotlinx.serialization.Serializable

/**
 * A turn-by-turn step on a stored route.
 */
@Serializable
internal data class StoredStep(
    val instruction: String,
    val maneuver: String,
    val distance: Double,
    val duration: Double,
    val roadName: String? = null,
    val exitNumber: Int? = null,
    val first: Int,
    val last: Int,
)
