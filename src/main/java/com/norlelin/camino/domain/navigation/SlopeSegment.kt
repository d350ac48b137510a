/*
 * Pairs a run of route points with its percentage grade.
 */
package com.norlelin.camino.domain.navigation

import com.norlelin.camino.domain.model.GeoPoint

data class SlopeSegment(
    val points: List<GeoPoint>,
    val gradePercent: Double,
)
