/*
 * Serializable directions request body whose defaults ask for elevation, French text instructions
 * in metres, and surface and steepness extra info.
 */
package com.norlelin.camino.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OrsDirectionsRequest(
    val coordinates: List<List<Double>>,
    val elevation: Boolean = true,
    val instructions: Boolean = true,
    @SerialName("instructions_format") val instructionsFormat: String = "text",
    val language: String = "fr",
    val units: String = "m",
    @SerialName("extra_info") val extraInfo: List<String> = listOf("surface", "steepness")
)
