package com.norlelin.camino.domain.navigation

import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.PlannedRoute

/** Slices a route into constant-grade segments. */
object SlopeSegments {
    private const val MIN_SEGMENT_LENGTH_METERS = 150.0
    private const val MIN_KEPT_SEGMENT_METERS = 250.0

    private val CLASS_BOUNDS = listOf(-10.0, -4.0, 1.0, 4.0, 8.0, 12.0)

    /**
     * Walk the polyline and cut a new segment whenever the grade class changes (the grade is
     * read over a window of at least [MIN_SEGMENT_LENGTH_METERS] so coordinate/elevation
     * jitter doesn't chatter between classes). Segments share their boundary point so the
     * line has no gaps, and segments shorter than [MIN_KEPT_SEGMENT_METERS] are merged into
     * the preceding one. Empty when the route has no elevation data or fewer than two points.
     */
    fun from(route: PlannedRoute): List<SlopeSegment> {
        // Slope classes are meaningless without elevation, and a segment needs at least two
        // points.
        if (!route.hasElevation || route.points.size < 2) return emptyList()

        val segments = mutableListOf<SlopeSegment>()
        var current = mutableListOf(route.points.first())
        // Stays null until the first window reaches MIN_SEGMENT_LENGTH_METERS, so no cut can
        // happen before a class is known.
        var currentClass: Int? = null
        var windowStart = route.points.first()
        var windowDistance = 0.0

        for (index in 1 until route.points.size) {
            val point = route.points[index]
            windowDistance += route.points[index - 1].distanceTo(point)
            current.add(point)
            if (windowDistance < MIN_SEGMENT_LENGTH_METERS) {
                continue
            }
            // Grade is read over the whole window, not per point pair. For example, a 6 m rise
            // over a 150 m window gives 4%.
            val grade = gradeBetween(windowStart, point, windowDistance)
            val gradeClass = classOf(grade)
            // When the class changes, the window that revealed the change stays in the closing
            // segment. The window's end point ends that segment and also starts the next one.
            if (currentClass != null && gradeClass != currentClass) {
                segments.add(SlopeSegment(current.toList(), gradeOfClass(currentClass)))
                current = mutableListOf(point)
            }
            currentClass = gradeClass
            windowStart = point
            windowDistance = 0.0
        }
        if (current.size >= 2) {
            // If no window ever reached 150 m, there is no class, and class 2 (-1.5%) is used as a
            // near-flat default.
            segments.add(SlopeSegment(current.toList(), gradeOfClass(currentClass ?: 2)))
        }
        return mergeShortSegments(segments)
    }

    // A short segment is appended to the preceding segment and adopts its grade.
    private fun mergeShortSegments(segments: List<SlopeSegment>): List<SlopeSegment> {
        // With fewer than two segments there is nothing to merge into, so a lone short segment is
        // kept.
        if (segments.size < 2) return segments
        val merged = mutableListOf<SlopeSegment>()
        for (segment in segments) {
            val previous = merged.lastOrNull()
            val length = segment.points.zipWithNext { a, b -> a.distanceTo(b) }.sum()
            // The first segment is never merged, even when short. For example, lengths 400, 120,
            // 300 become 520 and 300.
            if (previous != null && length < MIN_KEPT_SEGMENT_METERS) {
                merged[merged.lastIndex] =
                    previous.copy(points = previous.points + segment.points.drop(1))
            } else {
                merged.add(segment)
            }
        }
        return merged
    }

    private fun gradeBetween(from: GeoPoint, to: GeoPoint, distanceMeters: Double): Double {
        // A missing elevation at either end counts as flat rather than failing.
        val fromElevation = from.elevationMeters ?: return 0.0
        val toElevation = to.elevationMeters ?: return 0.0
        if (distanceMeters <= 0.0) return 0.0
        return (toElevation - fromElevation) / distanceMeters * 100.0
    }

    /**
     * Counts the bounds at or below the grade, giving 0..6. For example, -5% gives 1, 0% gives 2
     * and 13% gives 6.
     */
    private fun classOf(gradePercent: Double): Int =
        CLASS_BOUNDS.count { gradePercent >= it }

    /**
     * Maps a class to a representative grade inside its band. Class 6 (12% and above) reads as
     * 14%.
     */
    private fun gradeOfClass(gradeClass: Int): Double = when (gradeClass) {
        0 -> -12.0
        1 -> -7.0
        2 -> -1.5
        3 -> 2.5
        4 -> 6.0
        5 -> 10.0
        else -> 14.0
    }
}
