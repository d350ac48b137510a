/*
 * Decodes rows of numeric extra info; an absent values field decodes to an empty list.
 */
package com.norlelin.camino.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class OrsExtraInfo(
    val values: List<List<Double>> = emptyList(),
)
