/*
 * Serializable pair of a geometry and its properties, both required when decoding.
 */
package com.norlelin.camino.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class OrsFeature(
    val geometry: OrsGeometry,
    val properties: OrsProperties,
)
