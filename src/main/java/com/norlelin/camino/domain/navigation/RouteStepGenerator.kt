/*
 * Turns a polyline of GeoPoints into a list of turn-by-turn RouteSteps using geometry alone.
 * buildAnchors first thins the points into anchors spaced by accumulated distance. generate then
 * measures the signed heading change at each inner anchor and drops turns that are too gentle or
 * too close to the last kept turn. Each kept turn becomes a step covering the leg since the
 * previous kept turn, classified through maneuverFor and describe. With two or more points, the
 * result is framed by a departure step and an arrival step.
 */
package com.norlelin.camino.domain.navigation

import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.ManeuverType
import com.norlelin.camino.domain.model.RouteStep
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Construit la liste de manœuvres d'un tracé purement à partir de sa géométrie.
 *
 * Les manœuvres sont reconstituées à partir du changement de cap entre des
 * points d'ancrage espacés d'au moins [MIN_LEG_METERS]. Un virage ne
 * déclenche une instruction que s'il est suffisamment marqué et suffisamment
 * espacé du précédent.
 */
object RouteStepGenerator {

    /**
     * Thresholds are absolute heading changes in degrees and are checked from largest to smallest,
     * so 160 is a U-turn, 120 sharp, 50 a plain turn, 30 slight, and below 22 the anchor is
     * skipped.
     */
    private const val STRAIGHT_THRESHOLD_DEGREES = 22.0
    private const val MIN_LEG_METERS = 25.0
    private const val U_TURN_THRESHOLD_DEGREES = 155.0
    private const val SHARP_THRESHOLD_DEGREES = 110.0
    private const val SLIGHT_THRESHOLD_DEGREES = 45.0
    /**
     * Measured along the route from the start to the previously kept maneuver, not to the previous
     * anchor.
     */
    private const val MIN_DISTANCE_BETWEEN_MANEUVERS_METERS = 40.0

    /**
     * Durations are leg distance divided by averageSpeedMetersPerSecond; with a zero speed, Double
     * division yields Infinity or NaN rather than throwing.
     */
    fun generate(points: List<GeoPoint>, averageSpeedMetersPerSecond: Double): List<RouteStep> {
        // A single point has no segment, so not even departure and arrival steps are produced.
        if (points.size < 2) return emptyList()

        val anchors = buildAnchors(points)
        val maneuvers = mutableListOf<RouteStep>()
        var legStartIndex = 0
        var legStartDistance = 0.0
        var previousManeuverDistance = 0.0

        // Only inner anchors have both a predecessor and a successor; with just two anchors the
        // range is empty and only departure and arrival remain.
        for (anchor in 1 until anchors.lastIndex) {
            val before = points[anchors[anchor - 1]]
            val at = points[anchors[anchor]]
            val after = points[anchors[anchor + 1]]

            val inBearing = bearing(before, at)
            val outBearing = bearing(at, after)
            // Positive means clockwise, that is a right turn; for example, bearings 350 then 10
            // give -340, normalized to +20, which is below the straight threshold.
            val turn = normalizeAngle(outBearing - inBearing)
            if (abs(turn) < STRAIGHT_THRESHOLD_DEGREES) continue

            val distanceAtManeuver = distanceBetween(points, 0, anchors[anchor])
            // previousManeuverDistance starts at 0, so a turn within the first 40 m is dropped;
            // turns at 100 m and 130 m keep only the first, and the reference stays at 100.
            if (distanceAtManeuver - previousManeuverDistance < MIN_DISTANCE_BETWEEN_MANEUVERS_METERS) continue

            // The leg runs from the previous kept maneuver, or from the start for the first one.
            val legDistance = distanceAtManeuver - legStartDistance
            maneuvers.add(
                RouteStep(
                    describe(turn),
                    maneuverFor(turn),
                    legDistance,
                    legDistance / averageSpeedMetersPerSecond,
                    null,
                    null,
                    anchors[anchor],
                    anchors[anchor + 1],
                ),
            )

            // legStartIndex ends as the index of the last kept maneuver; the departure step below
            // ends at the first one, or keeps legStartIndex (0) when no maneuver is kept.
            legStartIndex = anchors[anchor]
            legStartDistance = distanceAtManeuver
            previousManeuverDistance = distanceAtManeuver
        }

        val totalDistance = distanceBetween(points, 0, points.lastIndex)
        // With no kept maneuver, legStartDistance is still 0 and the arrival leg spans the whole
        // route.
        val finalLegDistance = totalDistance - legStartDistance

        val all = mutableListOf<RouteStep>()
        // The departure step's distance is the first leg up to the first kept turn, but its
        // duration is fixed at 0.0.
        all.add(
            RouteStep(
                "Départ",
                ManeuverType.DEPART,
                if (maneuvers.isEmpty()) totalDistance else maneuvers.first().distanceMeters,
                0.0,
                null,
                null,
                0,
                maneuvers.firstOrNull()?.firstPointIndex ?: legStartIndex,
            ),
        )
        all.addAll(maneuvers)
        all.add(
            RouteStep(
                "Arrivée",
                ManeuverType.ARRIVE,
                finalLegDistance,
                finalLegDistance / averageSpeedMetersPerSecond,
                null,
                null,
                points.lastIndex,
                points.lastIndex,
            ),
        )
        return all
    }

    /**
     * With segments of 10 m each over five points, index 3 becomes an anchor at 30 m and then
     * index 4 is appended as the final one; resetting to 0 discards the 5 m overshoot.
     */
    private fun buildAnchors(points: List<GeoPoint>): MutableList<Int> {
        val anchors = mutableListOf(0)
        var accumulated = 0.0
        for (i in 1..points.lastIndex) {
            accumulated += points[i - 1].distanceTo(points[i])
            if (accumulated >= MIN_LEG_METERS) {
                anchors.add(i)
                accumulated = 0.0
            }
        }
        // The last anchor is always the final point, even when its leg is shorter than
        // MIN_LEG_METERS.
        if (anchors.last() != points.lastIndex) anchors.add(points.lastIndex)
        return anchors
    }

    /**
     * Returns 0 when from is not below to.
     */
    private fun distanceBetween(points: List<GeoPoint>, from: Int, to: Int): Double {
        var total = 0.0
        for (i in from until to) total += points[i].distanceTo(points[i + 1])
        return total
    }

    private fun maneuverFor(turn: Double): ManeuverType {
        val magnitude = abs(turn)
        val right = turn > 0
        return when {
            magnitude >= U_TURN_THRESHOLD_DEGREES -> ManeuverType.U_TURN
            magnitude >= SHARP_THRESHOLD_DEGREES -> if (right) ManeuverType.SHARP_RIGHT else ManeuverType.SHARP_LEFT
            magnitude >= SLIGHT_THRESHOLD_DEGREES -> if (right) ManeuverType.RIGHT else ManeuverType.LEFT
            else -> if (right) ManeuverType.SLIGHT_RIGHT else ManeuverType.SLIGHT_LEFT
        }
    }

    /**
     * Text comes from the maneuverFor classification, so the wording and the type of each step
     * always agree.
     */
    private fun describe(turn: Double): String = when (maneuverFor(turn)) {
        ManeuverType.U_TURN -> "Faites demi-tour"
        ManeuverType.SHARP_RIGHT -> "Tournez franchement à droite"
        ManeuverType.SHARP_LEFT -> "Tournez franchement à gauche"
        ManeuverType.RIGHT -> "Tournez à droite"
        ManeuverType.LEFT -> "Tournez à gauche"
        ManeuverType.SLIGHT_RIGHT -> "Serrez à droite"
        ManeuverType.SLIGHT_LEFT -> "Serrez à gauche"
        else -> "Continuez tout droit"
    }

    /** Cap géographique initial de `from` vers `to`, en degrés [0, 360). */
    private fun bearing(from: GeoPoint, to: GeoPoint): Double {
        val lat1 = Math.toRadians(from.latitude)
        val lat2 = Math.toRadians(to.latitude)
        val deltaLon = Math.toRadians(to.longitude - from.longitude)
        val y = sin(deltaLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(deltaLon)
        // atan2 returns values in (-180, 180], so -90 becomes 270.
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }

    /**
     * Kotlin's % keeps the sign of the dividend, so -340 stays -340 and is shifted to 20, while
     * 340 becomes -20.
     */
    private fun normalizeAngle(degrees: Double): Double {
        var angle = degrees % 360.0
        if (angle > 180.0) angle -= 360.0
        if (angle <= -180.0) angle += 360.0
        return angle
    }
}
