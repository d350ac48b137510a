package com.norlelin.camino.data

import com.norlelin.camino.domain.model.RouteProfile

/** A stored itinerary, without the bulky geometry (the [id] loads it back). */
data class SavedRoute(
    val id: Long,
    val name: String,
    val profile: RouteProfile,
    val savedAtMillis: Long,
    val distanceMeters: Double,
    val durationSeconds: Double,
    val ascentMeters: Double,
    val descentMeters: Double
)
