/*
 * Follows a position along a planned route and reports progress for each position fix. update
 * snaps the fix to the nearest route segment, searching near the previous match before falling
 * back to the whole route. From that match it derives traveled and remaining distance, the current
 * and next step, distance to the next maneuver, remaining ascent and a time estimate. Three fields
 * carry state between calls: the last matched segment, which centers the next search, and the last
 * traveled distance plus a backward total, which together drive the wrong-way flag. reset clears
 * all three.
 */
package com.norlelin.camino.domain.navigation

import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.PlannedRoute
import com.norlelin.camino.domain.model.RouteStep
import kotlin.math.cos
import kotlin.math.max

class NavigationEngine(
    private val offRouteThresholdMeters: Double = DEFAULT_OFF_ROUTE_THRESHOLD_METERS,
    private val arrivalRadiusMeters: Double = DEFAULT_ARRIVAL_RADIUS_METERS,
) {

    /**
     * Segment index of the previous match, used as the center of the search window in
     * matchToRoute.
     */
    private var lastMatchedIndex: Int = 0

    /** Distance parcourue au dernier point reçu. Null avant le premier point. */
    private var lastTraveledMeters: Double? = null

    /** Cumul récent de recul le long de l'itinéraire, en mètres. */
    private var backwardMeters: Double = 0.0

    /**
     * After this, the next update searches around segment 0 and cannot report wrong way, since it
     * has no previous distance to compare.
     */
    fun reset() {
        lastMatchedIndex = 0
        lastTraveledMeters = null
        backwardMeters = 0.0
    }

    fun update(route: PlannedRoute, position: GeoPoint): NavigationProgress {
        val points = route.points
        // A route needs at least one segment; with fewer points the fix is returned as the snapped
        // point with every distance at zero.
        if (points.size < 2) return emptyProgress(position)

        val match = matchToRoute(points, position)
        // Stored right away so the next call's window is centered on this segment.
        lastMatchedIndex = match.index

        val total = route.cumulativeDistances.lastOrNull() ?: 0.0
        // Cumulative distance at the segment start plus the offset within the segment, clamped to
        // the route length.
        val traveled = (route.cumulativeDistances[match.index] + match.distanceAlongSegment)
            .coerceIn(0.0, total)
        val remaining = total - traveled

        val nextStep = findNextStep(route.steps, match.index)
        val distanceToManeuver = nextStep?.let {
            // If the step's point index has no cumulative distance, this falls back to the
            // remaining distance, as when there is no next step; max keeps the result
            // non-negative.
            val at = route.cumulativeDistances.getOrNull(it.firstPointIndex)
            if (at != null) max(0.0, at - traveled) else remaining
        } ?: remaining

        // Arrival depends only on distance remaining along the route, so by default any fix within
        // 25 m of the end by that measure counts.
        val arrived = remaining <= arrivalRadiusMeters
        val offRoute = match.lateralDistance > offRouteThresholdMeters

        // Sens du déplacement le long de l'itinéraire : le recul se cumule,
        // l'avance le résorbe ; hors itinéraire ou à l'arrivée, on repart de zéro.
        val previousTraveled = lastTraveledMeters
        lastTraveledMeters = traveled
        val wrongWay = if (previousTraveled == null || offRoute || arrived) {
            backwardMeters = 0.0
            false
        } else {
            // Backward moves add, forward moves subtract, floored at zero: traveled 500 then 470
            // gives 30, then 440 gives 60 and the flag is raised; a later 20 m advance brings it
            // back to 40.
            backwardMeters = (backwardMeters - (traveled - previousTraveled)).coerceAtLeast(0.0)
            backwardMeters >= WRONG_WAY_THRESHOLD_METERS
        }

        return NavigationProgress(
            matchedIndex = match.index,
            snappedPoint = match.snapped,
            lateralDistanceMeters = match.lateralDistance,
            distanceTraveledMeters = traveled,
            distanceRemainingMeters = remaining,
            ascentRemainingMeters = remainingAscent(points, match.index),
            currentStep = findCurrentStep(route.steps, match.index),
            nextStep = nextStep,
            distanceToNextManeuverMeters = distanceToManeuver,
            isOffRoute = offRoute,
            isWrongWay = wrongWay,
            estimatedTimeRemainingSeconds = estimateRemainingSeconds(route, traveled, total),
            hasArrived = arrived,
        )
    }

    private fun emptyProgress(position: GeoPoint) = NavigationProgress(
        matchedIndex = 0,
        snappedPoint = position,
        lateralDistanceMeters = 0.0,
        distanceTraveledMeters = 0.0,
        distanceRemainingMeters = 0.0,
        ascentRemainingMeters = 0.0,
        currentStep = null,
        nextStep = null,
        distanceToNextManeuverMeters = 0.0,
        isOffRoute = false,
        isWrongWay = false,
        estimatedTimeRemainingSeconds = 0.0,
        hasArrived = false,
    )

    /**
     * Projection sur le segment le plus proche, en cherchant d'abord dans une
     * fenêtre autour du dernier match. Si l'écart reste grand, on rebascule sur
     * une recherche globale.
     */
    private fun matchToRoute(points: List<GeoPoint>, position: GeoPoint): Match {
        // Clamping to lastIndex - 1 keeps points[start + 1] valid; the size guard in update makes
        // lastIndex - 1 at least 0.
        val start = (lastMatchedIndex - BACKWARD_WINDOW).coerceAtLeast(0).coerceAtMost(points.lastIndex - 1)
        val end = (lastMatchedIndex + FORWARD_WINDOW).coerceAtMost(points.lastIndex)

        var best = projectOnSegment(position, points[start], points[start + 1])
        var bestIndex = start
        // Scans segments start through end - 1; end is at most lastIndex, so i + 1 stays in range.
        for (i in start until end) {
            val candidate = projectOnSegment(position, points[i], points[i + 1])
            if (candidate.lateralDistance < best.lateralDistance) {
                best = candidate
                bestIndex = i
            }
        }

        // A poor window match triggers a scan of every segment, which replaces the window result
        // only when strictly closer.
        if (best.lateralDistance > WINDOW_FALLBACK_THRESHOLD_METERS) {
            for (i in 0 until points.lastIndex) {
                val candidate = projectOnSegment(position, points[i], points[i + 1])
                if (candidate.lateralDistance < best.lateralDistance) {
                    best = candidate
                    bestIndex = i
                }
            }
        }

        return Match(
            index = bestIndex,
            snapped = best.snapped,
            lateralDistance = best.lateralDistance,
            distanceAlongSegment = best.distanceAlong,
        )
    }

    /**
     * Projection planaire locale (approximation équirectangulaire, suffisante à
     * l'échelle d'un segment d'itinéraire) du point sur le segment [a, b].
     */
    private fun projectOnSegment(position: GeoPoint, a: GeoPoint, b: GeoPoint): Projection {
        // Longitude differences are scaled by the cosine of a's latitude so both axes are
        // comparable; values stay in degrees because they only feed the ratio t.
        val cosLat = cos(Math.toRadians(a.latitude))
        val bx = (b.longitude - a.longitude) * cosLat
        val by = b.latitude - a.latitude
        val px = (position.longitude - a.longitude) * cosLat
        val py = position.latitude - a.latitude
        // For a zero-length segment t is 0 and the snap is a. Otherwise t is the clamped
        // projection ratio: a at (0, 0), b at longitude 0.001, position at latitude 0.0001 and
        // longitude 0.0005 gives t = 0.5, the midpoint.
        val segmentLengthSquared = bx * bx + by * by

        val t = if (segmentLengthSquared <= 0.0) 0.0
        else ((px * bx + py * by) / segmentLengthSquared).coerceIn(0.0, 1.0)

        val snapped = GeoPoint(
            latitude = a.latitude + by * t,
            longitude = a.longitude + (b.longitude - a.longitude) * t,
            elevationMeters = interpolateElevation(a, b, t),
        )
        // Lateral distance runs from the fix to the snap; distance along runs from a to the snap
        // and is added to the segment start's cumulative distance in update.
        return Projection(snapped, position.distanceTo(snapped), a.distanceTo(snapped))
    }

    /**
     * Linear when both ends have elevation, otherwise whichever end has one, otherwise null.
     */
    private fun interpolateElevation(a: GeoPoint, b: GeoPoint, t: Double): Double? {
        val aE = a.elevationMeters
        val bE = b.elevationMeters
        return when {
            aE != null && bE != null -> aE + (bE - aE) * t
            aE != null -> aE
            else -> bE
        }
    }

    /** Prochaine manœuvre réelle : celle dont le point est encore à venir. */
    private fun findNextStep(steps: List<RouteStep>, segmentIndex: Int): RouteStep? =
        steps.firstOrNull { it.firstPointIndex > segmentIndex }

    /**
     * The step already begun is the last one in list order whose point is at or before the matched
     * segment start, so a step starting exactly there is current, not next.
     */
    private fun findCurrentStep(steps: List<RouteStep>, segmentIndex: Int): RouteStep? =
        steps.lastOrNull { it.firstPointIndex <= segmentIndex }

    /**
     * Dénivelé positif cumulé restant, en ignorant les variations plus faibles
     * que ELEVATION_NOISE_METERS.
     */
    private fun remainingAscent(points: List<GeoPoint>, segmentIndex: Int): Double {
        var total = 0.0
        // With no elevation at the matched point, or with that index out of range, the ascent is
        // 0.
        var lastKnown = points.getOrNull(segmentIndex)?.elevationMeters ?: return 0.0
        for (i in segmentIndex..points.lastIndex) {
            val elevation = points[i].elevationMeters ?: continue
            val delta = elevation - lastKnown
            // Only changes beyond the noise threshold move the reference. For 100, 100.5, 102,
            // 101.5, 99, the value 100.5 is ignored and 102 adds 2. Then 101.5 is ignored and 99
            // resets the reference, for a total of 2.
            if (delta > ELEVATION_NOISE_METERS) {
                total += delta
                lastKnown = elevation
            } else if (delta < -ELEVATION_NOISE_METERS) {
                // Descente confirmée : on repart de ce point.
                lastKnown = elevation
            }
        }
        return total
    }

    private fun estimateRemainingSeconds(route: PlannedRoute, traveled: Double, total: Double): Double {
        // A zero route length or duration gives 0, which also avoids dividing by zero.
        if (total <= 0.0 || route.durationSeconds <= 0.0) return 0.0
        // Time scales with remaining distance: a total of 1000, 250 traveled and a duration of 600
        // give 450 seconds.
        val fractionRemaining = ((total - traveled) / total).coerceIn(0.0, 1.0)
        return route.durationSeconds * fractionRemaining
    }

    /**
     * A segment projection together with the index of the segment it was found on.
     */
    private data class Match(
        val index: Int,
        val snapped: GeoPoint,
        val lateralDistance: Double,
        val distanceAlongSegment: Double,
    )

    private data class Projection(
        val snapped: GeoPoint,
        val lateralDistance: Double,
        val distanceAlong: Double,
    )

    companion object {
        /**
         * Window sizes count segments behind and ahead of the last match.
         */
        private const val BACKWARD_WINDOW = 30
        private const val FORWARD_WINDOW = 200
        private const val WINDOW_FALLBACK_THRESHOLD_METERS = 80.0
        private const val ELEVATION_NOISE_METERS = 1.0

        /** Recul cumulé le long de l'itinéraire à partir duquel on signale le mauvais sens. */
        const val WRONG_WAY_THRESHOLD_METERS = 60.0

        /**
         * Defaults for the constructor parameters.
         */
        const val DEFAULT_OFF_ROUTE_THRESHOLD_METERS = 40.0
        const val DEFAULT_ARRIVAL_RADIUS_METERS = 25.0
    }
}
