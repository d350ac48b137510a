/*
 * Summary of one stored offline region, as returned by the listing.
 */
package com.norlelin.camino.data.offline

data class OfflineRegionInfo(
    val id: Long,
    val name: String,
    val sizeBytes: Long,
    val isComplete: Boolean
)
