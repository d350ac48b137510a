/*
 * Holds a decoded distance and duration, each 0.0 when its key is absent.
 */
package com.norlelin.camino.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class OrsSummary(
    val distance: Double = 0.0,
    val duration: Double = 0.0,
)
