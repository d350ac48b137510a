package com.norlelin.camino.domain.model

/**
 * One instruction of a computed route, with the maneuver to perform and the range of
 * point indexes it covers.
 */
data class RouteStep(
    val instruction: String,
    val maneuver: ManeuverType,
    val distanceMeters: Double,
    val durationSeconds: Double,
    val roadName: String?,
    val exitNumber: Int?,
    val firstPointIndex: Int,
    val lastPointIndex: Int
)
