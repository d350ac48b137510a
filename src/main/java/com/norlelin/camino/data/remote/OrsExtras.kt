/*
 * Wraps optional surface extra info, which decodes to null when the field is absent.
 */
package com.norlelin.camino.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class OrsExtras(
    val surface: OrsExtraInfo? = null,
)
