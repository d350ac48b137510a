/*
 * Exercises pure geometry helpers on synthetic tracks near 45°N. RouteStepGenerator turns a point
 * list into maneuver steps, SlopeSegments splits a route by grade class, SpokenInstruction
 * rewrites text for speech, SurfaceBreakdown sums lengths per surface, and RouteShape projects a
 * track into a screen box. Tracks are built with northLine and the local east helper, so their
 * distances are known in meters.
 */
package com.norlelin.camino.domain

import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.ManeuverType
import com.norlelin.camino.domain.model.PlannedRoute
import com.norlelin.camino.domain.model.RouteProfile
import com.norlelin.camino.domain.model.SurfaceBreakdown
import com.norlelin.camino.domain.model.SurfaceSection
import com.norlelin.camino.domain.model.SurfaceType
import com.norlelin.camino.domain.navigation.RouteStepGenerator
import com.norlelin.camino.domain.navigation.SlopeSegments
import com.norlelin.camino.domain.navigation.SpokenInstruction
import com.norlelin.camino.domain.ride.RouteShape
import com.norlelin.camino.northLine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RouteGeometryTest {
    /**
     * About 78 626 m per degree of longitude at 45°N, matching the scaling in northLine-based
     * tests.
     */
    private val metersPerLonDegree = 111_195.0 * Math.cos(Math.toRadians(45.0))

    /**
     * Starts one step past from, so appending the result to a list that ends at from does not
     * repeat that point. A sign of −1 heads west.
     */
    private fun east(from: GeoPoint, count: Int, stepMeters: Double, sign: Int = 1) =
        List(count) { i -> GeoPoint(from.latitude, from.longitude + sign * (i + 1) * stepMeters / metersPerLonDegree) }

    /**
     * A route carrying only points: steps, waypoints and totals are empty or zero.
     */
    private fun route(points: List<GeoPoint>) = PlannedRoute(points, emptyList(), emptyList(), RouteProfile.GRAVEL, 0.0, 0.0, 0.0, 0.0)

    @Test
    fun stepsFollowTheTurnsOfTheGeometry() {
        val north = northLine(GeoPoint(45.0, 5.0), 11, stepMeters = 20.0)
        val right = east(north.last(), 10, 20.0)
        // 200 m north, then a 90° turn to the east.
        val steps = RouteStepGenerator.generate(north + right, averageSpeedMetersPerSecond = 5.0)
        assertEquals(listOf(ManeuverType.DEPART, ManeuverType.RIGHT, ManeuverType.ARRIVE), steps.map { it.maneuver })
        assertEquals("Tournez à droite", steps[1].instruction)
        // Ten 20 m gaps east of the corner give 200 m, and 200 m at 5 m/s gives 40 s.
        assertEquals(200.0, steps[1].distanceMeters, 5.0)
        assertEquals(40.0, steps[1].durationSeconds, 1.0)
        // With a second turn, the departure still ends where the first turn starts.
        val twoTurns = RouteStepGenerator.generate(north + right + northLine(right.last(), 11, 20.0).drop(1), 5.0)
        assertEquals(twoTurns[1].firstPointIndex, twoTurns[0].lastPointIndex)

        val left = east(north.last(), 10, 20.0, sign = -1)
        // Heading west after heading north is a left turn.
        assertEquals(ManeuverType.LEFT, RouteStepGenerator.generate(north + left, 5.0)[1].maneuver)
        // A straight line has only its departure and arrival.
        assertEquals(2, RouteStepGenerator.generate(north, 5.0).size)
        // A single point yields no steps at all, not even a departure.
        assertTrue(RouteStepGenerator.generate(north.take(1), 5.0).isEmpty())
    }

    @Test
    fun slopeSegmentsSplitOnGradeClassAndNeedElevation() {
        // 600 m flat, then 600 m at 8 %.
        val points = northLine(GeoPoint(45.0, 5.0), 25, stepMeters = 50.0) { i -> if (i <= 12) 100.0 else 100.0 + (i - 12) * 4.0 }
        val segments = SlopeSegments.from(route(points))
        // gradePercent holds one value per grade class, not the measured grade: the flat part
        // reads −1.5 and the 8 % part reads 10.
        assertEquals(listOf(-1.5, 10.0), segments.map { it.gradePercent })
        // Segments share their boundary point, so together they cover every point.
        assertEquals(points.size + 1, segments.sumOf { it.points.size })
        // The same track built without an elevation function yields no segments.
        assertTrue(SlopeSegments.from(route(northLine(GeoPoint(45.0, 5.0), 25, 50.0))).isEmpty())
    }

    @Test
    fun spokenInstructionsExpandAbbreviationsAndRoadNumbers() {
        // "Bd" becomes boulevard, "Gal" becomes général, D906 gains a space, and the hyphen in the
        // place name becomes a space.
        assertEquals(
            "Tournez à gauche sur boulevard du général Leclerc puis D 906 vers Magny Vernois",
            SpokenInstruction.prepare("Tournez à gauche sur Bd du Gal Leclerc puis D906 vers Magny-Vernois"),
        )
        // St before a lowercase word and AD906 stay as they are.
        assertEquals("St pierre AD906", SpokenInstruction.prepare("St pierre AD906"))
    }

    @Test
    fun surfaceBreakdownSumsDistancesPerSurface() {
        val points = northLine(GeoPoint(45.0, 5.0), 5)
        val breakdown = SurfaceBreakdown.from(
            listOf(
                SurfaceSection(0, 3, SurfaceType.PAVED),
                SurfaceSection(3, 4, SurfaceType.GRAVEL),
                SurfaceSection(3, 99, SurfaceType.GRAVEL),
            ),
            points,
        )
        // Sections are summed as given. 0→3 is 300 m paved and 3→4 is 100 m gravel. 3→99 counts
        // again as 100 m, its end limited to the last point. That makes 500 m in all, with paved
        // at 300/500 = 0.6.
        assertEquals(500.0, breakdown.totalMeters, 1.0)
        assertEquals(0.6f, breakdown.fractionOf(SurfaceType.PAVED), 0.01f)
        assertEquals(listOf(SurfaceType.PAVED, SurfaceType.GRAVEL), breakdown.orderedTypes)
        // An empty breakdown gives a fraction of 0 rather than dividing by zero.
        assertEquals(0f, SurfaceBreakdown(emptyMap()).fractionOf(SurfaceType.PAVED))
    }

    @Test
    fun routeShapeFitsTheTrackNorthUpKeepingItsProportions() {
        // 1 km north then 500 m east: twice as tall as wide once longitudes are scaled.
        val north = northLine(GeoPoint(45.0, 5.0), 11)
        // The box inside the padding is 200 × 200. The 1000 m height sets the scale to 0.2 px/m,
        // so the 500 m width spans 100 px, centred from x 100 to 200. The start sits
        // bottom-centre-left at (100, 250) and the end top-right at (200, 50).
        val shape = RouteShape.project(north + east(north.last(), 5, 100.0), width = 300f, height = 300f, padding = 50f)
        assertEquals(RouteShape.ScreenPoint(100f, 250f), shape.first().let { RouteShape.ScreenPoint(Math.round(it.x).toFloat(), Math.round(it.y).toFloat()) })
        assertEquals(200f, shape.last().x, 1f)
        assertEquals(50f, shape.last().y, 1f)
        // A single point has no extent and lands in the centre of the box.
        assertEquals(listOf(RouteShape.ScreenPoint(150f, 150f)), RouteShape.project(listOf(GeoPoint(45.0, 5.0)), 300f, 300f, 50f))
    }
}
