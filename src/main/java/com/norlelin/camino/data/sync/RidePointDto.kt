/*
 * Holds one serializable point: latitude, longitude, and optional elevation and time.
 */
package com.norlelin.camino.data.sync

import kotlinx.serialization.Serializable

/**
 * If ele or at is missing in the input, it decodes as null.
 */
@Serializable
data class RidePointDto(
    val lat: Double,
    val lon: Double,
    val ele: Double? = null,
    val at: Long? = null
)
