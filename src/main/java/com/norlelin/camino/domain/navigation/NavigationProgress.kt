package com.norlelin.camino.domain.navigation

import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.RouteStep

/**
 * Progress snapshot along a route. matchedIndex indexes the route's point list; the distances are
 * in meters and the estimated time in seconds.
 */
data class NavigationProgress(
    /** Index du point le plus proche du tracé où se trouve l'utilisateur. */
    val matchedIndex: Int,
    val snappedPoint: GeoPoint,
    /** Distance perpendiculaire au tracé, en mètres. */
    val lateralDistanceMeters: Double,
    val distanceTraveledMeters: Double,
    val distanceRemainingMeters: Double,
    val ascentRemainingMeters: Double,
    val currentStep: RouteStep?,
    val nextStep: RouteStep?,
    val distanceToNextManeuverMeters: Double,
    val isOffRoute: Boolean,
    val isWrongWay: Boolean,
    val estimatedTimeRemainingSeconds: Double,
    val hasArrived: Boolean,
)
