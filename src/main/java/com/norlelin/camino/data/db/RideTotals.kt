/*
 * Holds totals summed across rides plus single-ride bests, in meters, seconds and meters per
 * second.
 */
package com.norlelin.camino.data.db

data class RideTotals(
    val rideCount: Int,
    val totalDistanceMeters: Double,
    val totalAscentMeters: Double,
    val totalMovingTimeSeconds: Long,
    val longestRideMeters: Double,
    val biggestClimbMeters: Double,
    val bestAverageSpeedMetersPerSecond: Double,
)
