package com.norlelin.camino.domain.model

/** A contiguous span along a route's point list, tagged with its surface type. */
data class SurfaceSection(
    val firstPointIndex: Int,
    val lastPointIndex: Int,
    val surface: SurfaceType,
)
