package com.norlelin.camino.data.remote

import kotlinx.serialization.Serializable

/**
 * One leg of a directions response, between two requested coordinates; a segment without steps
 * decodes to an empty list.
 */
@Serializable
data class OrsSegment(
    val steps: List<OrsStep> = emptyList(),
)
