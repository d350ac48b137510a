package com.norlelin.camino.domain.ride

/**
 * Running totals of a recorded ride: distances and climbs in meters, times in seconds, speed in
 * meters per second. Moving time leaves out pauses and stops; elapsed time is wall clock since the
 * start.
 */
data class RideStats(
    val distanceMeters: Double = 0.0,
    val movingTimeSeconds: Long = 0L,
    val elapsedSeconds: Long = 0L,
    val maxSpeedMetersPerSecond: Double = 0.0,
    val ascentMeters: Double = 0.0,
    val descentMeters: Double = 0.0,
)
