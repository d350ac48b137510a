package com.norlelin.camino.domain.model

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** A point on the globe (used for route vertices and waypoints). */
data class GeoPoint(
    val latitude: Double,
    val longitude: Double,
    /**
     * Altitude in metres above sea level, when known. Null means "no elevation data" —
     * distinct from a measured value of 0.
     */
    val elevationMeters: Double? = null,
) {
    /** Great-circle distance to [other], in meters (haversine formula). */
    fun distanceTo(other: GeoPoint): Double {
        val earthRadiusMeters = EARTH_RADIUS_METERS
        val dLat = Math.toRadians(other.latitude - latitude)
        val dLon = Math.toRadians(other.longitude - longitude)
        // Haversine term: squared half-chord between the points, always in [0, 1] for exact
        // inputs; rounding can push it slightly above 1, so it is capped at 1 before asin.
        val a = sin(dLat / 2.0).pow(2) +
            cos(Math.toRadians(latitude)) * cos(Math.toRadians(other.latitude)) *
            sin(dLon / 2.0).pow(2)
        return 2.0 * earthRadiusMeters * asin(sqrt(a.coerceAtMost(1.0)))
    }

    companion object {
        /**
         * Mean Earth radius; distances are spherical approximations, not ellipsoidal, and ignore
         * elevation.
         */
        const val EARTH_RADIUS_METERS = 6_371_000.0
    }
}
