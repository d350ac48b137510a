/*
 * Holds one stored ride fix: position, millisecond timestamp and optional speed.
 */
package com.norlelin.camino.domain.ride

import com.norlelin.camino.domain.model.GeoPoint

data class RecordedPoint(
    val point: GeoPoint,
    val timestampMillis: Long,
    val speedMetersPerSecond: Float?
)
