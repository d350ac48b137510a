/*
 * Serializable pair of a point geometry and geocode properties, both required when decoding.
 */
package com.norlelin.camino.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class OrsGeocodeFeature(
    val geometry: OrsPointGeometry,
    val properties: OrsGeocodeProperties,
)
