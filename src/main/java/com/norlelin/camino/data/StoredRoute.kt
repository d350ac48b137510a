/*
 * Holds a route in serializable form: its points, steps, waypoints, profile name, and totals for
 * distance, duration, ascent and descent.
 */
package com.norlelin.camino.data

import kotlinx.serialization.Serializable

/**
 * Because surfaces has a default, kotlinx.serialization treats it as optional, so input without
 * that field still decodes, with an empty list.
 */
@Serializable
internal data class StoredRoute(
    val points: List<StoredPoint>,
    val steps: List<StoredStep>,
    val waypoints: List<StoredPoint>,
    val profile: String,
    val distanceMeters: Double,
    val durationSeconds: Double,
    val ascentMeters: Double,
    val descentMeters: Double,
    val surfaces: List<StoredSurface> = emptyList(),
)
