package com.norlelin.camino.data.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * ORS error envelope. The `error` value is kept as a raw [JsonElement] rather than
 * a fixed data class.
 */
@Serializable
internal data class OrsErrorResponse(
    val error: JsonElement? = null,
)
