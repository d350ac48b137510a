package com.norlelin.camino.data.remote

import kotlinx.serialization.Serializable

// --- geometry -------------------------------------------------------------
// Line geometry: a list of positions, each position a list of doubles.
@Serializable
data class OrsGeometry(
    val coordinates: List<List<Double>> = emptyList(),
)
