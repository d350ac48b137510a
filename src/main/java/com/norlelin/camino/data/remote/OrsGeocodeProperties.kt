package com.norlelin.camino.data.remote

import kotlinx.serialization.Serializable

/**
 * Names of a geocoding result; every key may be absent.
 */
@Serializable
data class OrsGeocodeProperties(
    val name: String? = null,
    val label: String? = null,
    val locality: String? = null,
    val region: String? = null,
    val country: String? = null,
)
