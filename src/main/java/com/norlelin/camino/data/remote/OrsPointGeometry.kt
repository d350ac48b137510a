package com.norlelin.camino.data.remote

import kotlinx.serialization.Serializable

// --- geocode GeoJSON Point geometry --------------------------------------
// Point geometry: a single position as a list of doubles.
@Serializable
data class OrsPointGeometry(
    val coordinates: List<Double> = emptyList(),
)
