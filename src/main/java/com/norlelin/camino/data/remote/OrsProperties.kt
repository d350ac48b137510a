/*
 * Decodes a serialized properties object, with every field defaulted so that absent keys still
 * decode.
 */
package com.norlelin.camino.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key "way_points" maps to wayPoints, and ascent, descent and extras stay null when they
 * are missing.
 */
@Serializable
data class OrsProperties(
    val segments: List<OrsSegment> = emptyList(),
    val summary: OrsSummary = OrsSummary(),
    val ascent: Double? = null,
    val descent: Double? = null,
    @SerialName("way_points") val wayPoints: List<Int> = emptyList(),
    val extras: OrsExtras? = null
)
