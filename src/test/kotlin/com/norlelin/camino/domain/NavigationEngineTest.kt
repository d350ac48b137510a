/*
 * Feeds NavigationEngine synthetic positions along a 1 km straight route that has a right-turn
 * step at its middle point, and checks the progress it returns. Within a test the same engine
 * instance is reused across updates, because wrong-way detection compares each position with
 * earlier ones. Positions are given in meters north and east of the start and converted to
 * degrees.
 */
package com.norlelin.camino.domain

import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.ManeuverType
import com.norlelin.camino.domain.model.PlannedRoute
import com.norlelin.camino.domain.model.RouteProfile
import com.norlelin.camino.domain.model.RouteStep
import com.norlelin.camino.domain.navigation.NavigationEngine
import com.norlelin.camino.northLine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NavigationEngineTest {
    /**
     * Point index i lies i × 100 m north, so index 5, where the turn step starts, is 500 m in.
     */
    private val points = northLine(GeoPoint(45.0, 5.0), 11) // 1 km straight north
    private val route = PlannedRoute(
        points = points,
        steps = listOf(
            RouteStep("Départ", ManeuverType.DEPART, 500.0, 100.0, null, null, 0, 5),
            RouteStep("Tournez à droite", ManeuverType.RIGHT, 500.0, 100.0, null, null, 5, 10),
            RouteStep("Arrivée", ManeuverType.ARRIVE, 0.0, 0.0, null, null, 10, 10),
        ),
        waypoints = listOf(points.first(), points.last()),
        profile = RouteProfile.ROAD,
        distanceMeters = 1000.0,
        durationSeconds = 200.0,
        ascentMeters = 0.0,
        descentMeters = 0.0,
    )

    /**
     * Converts meters to degrees: 111 195 m per degree of latitude, and the same figure scaled by
     * cos 45° per degree of longitude at the route's latitude.
     */
    private fun at(meters: Double, eastMeters: Double = 0.0) =
        GeoPoint(45.0 + meters / 111_195.0, 5.0 + eastMeters / (111_195.0 * Math.cos(Math.toRadians(45.0))))

    @Test
    fun followsTheRouteToTheNextManeuverAndArrival() {
        val engine = NavigationEngine()
        val progress = engine.update(route, at(250.0))
        assertEquals(ManeuverType.RIGHT, progress.nextStep?.maneuver)
        assertEquals(ManeuverType.DEPART, progress.currentStep?.maneuver)
        // At 250 m there are 500 − 250 = 250 m to the turn and 1000 − 250 = 750 m remaining. At
        // the route's pace of 1000 m in 200 s, 750 m takes 150 s.
        assertEquals(250.0, progress.distanceToNextManeuverMeters, 1.0)
        assertEquals(750.0, progress.distanceRemainingMeters, 1.0)
        assertEquals(150.0, progress.estimatedTimeRemainingSeconds, 1.0)
        // 250 m lies between points 2 and 3, and the matched index is the first point of that
        // segment.
        assertEquals(2, progress.matchedIndex)
        assertFalse(progress.isOffRoute || progress.isWrongWay || progress.hasArrived)

        // A position 10 m short of the last point already counts as arrival.
        assertTrue(engine.update(route, at(990.0)).hasArrived)
    }

    @Test
    fun offRouteBeyondTheThreshold() {
        val engine = NavigationEngine()
        // A 30 m east offset stays on route and 60 m does not, so the threshold lies between the
        // two. The lateral distance equals the east offset.
        assertFalse(engine.update(route, at(300.0, eastMeters = 30.0)).isOffRoute)
        val off = engine.update(route, at(300.0, eastMeters = 60.0))
        assertTrue(off.isOffRoute)
        assertEquals(60.0, off.lateralDistanceMeters, 1.0)
    }

    @Test
    fun wrongWayAfterBackingUpSixtyMeters() {
        val engine = NavigationEngine()
        // The first update at 500 m is the reference. Backing up 30 m to 470 m is tolerated and 70
        // m to 430 m is flagged, so the limit lies in between.
        engine.update(route, at(500.0))
        assertFalse(engine.update(route, at(470.0)).isWrongWay)
        assertTrue(engine.update(route, at(430.0)).isWrongWay)
        // Going forward again cancels it.
        assertFalse(engine.update(route, at(500.0)).isWrongWay)
    }
}
