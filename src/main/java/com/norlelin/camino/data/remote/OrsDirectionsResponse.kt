/*
 * Serializable directions response in which a missing features field decodes as an empty list.
 */
package com.norlelin.camino.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class OrsDirectionsResponse(
    val features: List<OrsFeature> = emptyList()
)
