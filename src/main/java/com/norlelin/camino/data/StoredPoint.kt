package com.norlelin.camino.data

import kotlinx.serialization.Serializable

/** Serializable form of a geographic point. */
@Serializable
data class StoredPoint(val lat: Double, val lon: Double, val ele: Double? = null)
