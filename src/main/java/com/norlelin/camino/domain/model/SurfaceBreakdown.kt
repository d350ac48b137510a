package com.norlelin.camino.domain.model

/**
 * Spreading of a route's length by [SurfaceType].
 */
data class SurfaceBreakdown(
    val distanceByType: Map<SurfaceType, Double>,
) {
    val totalMeters: Double get() = distanceByType.values.sum()

    fun fractionOf(type: SurfaceType): Float {
        val total = totalMeters
        // An empty or all-zero breakdown returns 0 rather than dividing by zero.
        if (total <= 0.0) return 0f
        return (distanceByType[type] ?: 0.0).div(total).toFloat()
    }

    /** Surface types with a non-zero distance, sorted by descending distance. */
    val orderedTypes: List<SurfaceType>
        get() = distanceByType.entries
            .filter { it.value > 0.0 }
            .sortedByDescending { it.value }
            .map { it.key }

    companion object {
        /**
         * Compute a breakdown from ORS [sections] and the route [points] by summing the
         * distances between consecutive points inside each section.
         */
        fun from(sections: List<SurfaceSection>, points: List<GeoPoint>): SurfaceBreakdown {
            val accum = mutableMapOf<SurfaceType, Double>()
            for (section in sections) {
                var meters = 0.0
                // Indices are clamped to the point list, so an out-of-range section sums only the
                // points that exist; with no points, lastIndex is -1 and the coerceIn call throws.
                val from = section.firstPointIndex.coerceIn(0, points.lastIndex)
                val to = section.lastPointIndex.coerceIn(0, points.lastIndex)
                // An inverted or single-point section gives an empty range and adds zero meters.
                for (j in from until to) {
                    meters += points[j].distanceTo(points[j + 1])
                }
                // Several sections with the same surface add their meters together.
                accum[section.surface] = (accum[section.surface] ?: 0.0) + meters
            }
            return SurfaceBreakdown(accum)
        }
    }
}
