package com.norlelin.camino.data

import kotlinx.serialization.Serializable

/**
 * A surface slice on a stored route.
 */
@Serializable
internal data class StoredSurface(
    val first: Int,
    val last: Int,
    val surface: String,
)
