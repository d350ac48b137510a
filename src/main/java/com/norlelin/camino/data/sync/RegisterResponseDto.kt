/*
 * Serializable registration reply carrying approval, a message and an optional session.
 */
package com.norlelin.camino.data.sync

import kotlinx.serialization.Serializable

/**
 * Only session has a default, so a reply may omit it but must include approved and message.
 */
@Serializable
data class RegisterResponseDto(
    val approved: Boolean,
    val message: String,
    val session: SessionDto? = null,
)
