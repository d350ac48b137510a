/*
 * Holds one decoded step; because every field has a default, JSON that lacks any of these keys
 * still decodes.
 */
package com.norlelin.camino.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The snake_case keys exit_number and way_points fill the camelCase fields, and a missing type
 * becomes -1.
 */
@Serializable
data class OrsStep(
    val distance: Double = 0.0,
    val duration: Double = 0.0,
    val type: Int = -1,
    val instruction: String = "",
    val name: String? = null,
    @SerialName("exit_number") val exitNumber: Int? = null,
    @SerialName("way_points") val wayPoints: List<Int> = emptyList(),
)
