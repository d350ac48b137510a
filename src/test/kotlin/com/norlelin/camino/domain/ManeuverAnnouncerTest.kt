/*
 * Drives ManeuverAnnouncer with hand-built NavigationProgress values and timestamps in
 * milliseconds, and checks which calls return an announcement and what it says. A null result
 * means nothing is spoken for that update. The first test walks the distance to one right turn
 * downward through its announcement tiers. The second checks that the off-route alert is throttled
 * in time, that wrong-way gets its own message, and that arrival is spoken once.
 */
package com.norlelin.camino.domain

import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.ManeuverType
import com.norlelin.camino.domain.model.RouteStep
import com.norlelin.camino.domain.navigation.ManeuverAnnouncer
import com.norlelin.camino.domain.navigation.NavigationProgress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ManeuverAnnouncerTest {
    /**
     * The raw instruction uses the abbreviation "Av."; every expected spoken text has it expanded
     * to "avenue".
     */
    private val turn = RouteStep("Tournez à droite sur Av. Foch", ManeuverType.RIGHT, 0.0, 0.0, null, null, 8, 9)

    /**
     * Only the distance to the maneuver and the three flags vary; every other field is fixed, so
     * it cannot change which announcement comes out.
     */
    private fun progress(toManeuver: Double, offRoute: Boolean = false, wrongWay: Boolean = false, arrived: Boolean = false) =
        NavigationProgress(
            matchedIndex = 0, snappedPoint = GeoPoint(45.0, 5.0), lateralDistanceMeters = 0.0,
            distanceTraveledMeters = 0.0, distanceRemainingMeters = 1000.0, ascentRemainingMeters = 0.0,
            currentStep = null, nextStep = turn, distanceToNextManeuverMeters = toManeuver,
            isOffRoute = offRoute, isWrongWay = wrongWay, estimatedTimeRemainingSeconds = 0.0, hasArrived = arrived,
        )

    @Test
    fun announcesEachTierOnceAsTheTurnComesNearer() {
        val announcer = ManeuverAnnouncer()
        // 600 m is still too far for any tier, so nothing is said.
        assertNull(announcer.onProgress(progress(600.0), 0))
        val prepare = announcer.onProgress(progress(380.0), 1_000)!!
        // At 380 m the spoken figure is 400, so the text carries a rounded distance, not the raw
        // one.
        assertEquals("Dans 400 mètres, tournez à droite sur avenue Foch", prepare.text)
        assertEquals(false, prepare.isImminent)
        // 300 m still lies in the tier that was just announced, so it stays silent.
        assertNull(announcer.onProgress(progress(300.0), 2_000))
        assertEquals("Dans 140 mètres, tournez à droite sur avenue Foch", announcer.onProgress(progress(143.0), 3_000)!!.text)
        // Never back up a tier, e.g. after a GPS jump away from the turn.
        assertNull(announcer.onProgress(progress(350.0), 4_000))
        // At 20 m the imminent form drops the distance prefix and starts with a capitalised verb.
        val now = announcer.onProgress(progress(20.0), 5_000)!!
        assertEquals("Tournez à droite sur avenue Foch", now.text)
        assertTrue(now.isImminent)
    }

    @Test
    fun alertsRepeatEveryThirtySecondsAndArrivalIsSaidOnce() {
        val announcer = ManeuverAnnouncer()
        assertEquals("Vous avez quitté l'itinéraire", announcer.onProgress(progress(200.0, offRoute = true), 0)!!.text)
        // 29 s after the first alert is too soon. At exactly 30 000 ms it repeats, so that
        // boundary is inclusive.
        assertNull(announcer.onProgress(progress(200.0, offRoute = true), 29_000))
        assertTrue(announcer.onProgress(progress(200.0, offRoute = true), 30_000) != null)
        // Wrong-way is spoken only 1 s after an off-route alert, so the 30 s wait does not hold
        // back this different alert.
        assertEquals("Mauvais sens, faites demi-tour", announcer.onProgress(progress(200.0, wrongWay = true), 31_000)!!.text)
        assertEquals("Vous êtes arrivé à destination", announcer.onProgress(progress(0.0, arrived = true), 32_000)!!.text)
        // Arrival stays silent 58 s later, well past the 30 s repeat used for alerts.
        assertNull(announcer.onProgress(progress(0.0, arrived = true), 90_000))
    }
}
