package com.norlelin.camino.domain.model

/** A routable plan: geometry + turn-by-turn steps + totals. */
data class PlannedRoute(
    val points: List<GeoPoint>,
    val steps: List<RouteStep>,
    val waypoints: List<GeoPoint>,
    val profile: RouteProfile,
    val distanceMeters: Double,
    val durationSeconds: Double,
    val ascentMeters: Double,
    val descentMeters: Double,
    /** Surface runs over the geometry — see [SurfaceSection]. */
    val surfaceSections: List<SurfaceSection> = emptyList(),
    val name: String? = null,
) {
    /**
     * Cumulative distance from the route's start to each vertex in [points] (same size and
     * index). Computed lazily.
     */
    val cumulativeDistances: List<Double> by lazy {
        // Example: three points 100 m and 250 m apart give [0.0, 100.0, 350.0]. The first entry is
        // always 0, and an empty route gives an empty list.
        buildList(points.size) {
            var total = 0.0
            points.forEachIndexed { index, point ->
                if (index > 0) total += points[index - 1].distanceTo(point)
                // Entries never decrease, so a vertex's distance along the route can be found by
                // binary search.
                add(total)
            }
        }
    }

    /** Surface breakdown derived from [surfaceSections] over [points], computed lazily. */
    val surfaceBreakdown: SurfaceBreakdown by lazy { SurfaceBreakdown.from(surfaceSections, points) }

    /** True when at least one point carries elevation data. */
    val hasElevation: Boolean get() = points.any { it.elevationMeters != null }
}
