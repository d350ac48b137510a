/*
 * Serializable summary of one route: id, name, profile, creation time, and distance and ascent in
 * meters.
 */
package com.norlelin.camino.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class RemoteRouteSummaryDto(
    val id: Long,
    val name: String,
    val profile: String,
    val createdAt: Long,
    val distanceMeters: Double,
    val ascentMeters: Double,
)
