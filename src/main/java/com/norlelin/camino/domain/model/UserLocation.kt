package com.norlelin.camino.domain.model

/**
 * A timestamped reading of the device's position plus its motion.
 *
 * @property point The position.
 * @property bearingDegrees Direction of travel; null when unknown.
 * @property speedMetersPerSecond Instantaneous speed; null when unknown.
 * @property accuracyMeters Horizontal accuracy; null when unknown.
 * @property timestampMillis Time of the reading in milliseconds.
 */
data class UserLocation(
    val point: GeoPoint,
    val bearingDegrees: Float? = null,
    val speedMetersPerSecond: Float? = null,
    val accuracyMeters: Float? = null,
    val timestampMillis: Long = 0L,
)
