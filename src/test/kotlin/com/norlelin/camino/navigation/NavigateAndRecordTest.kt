/*
 * End-to-end tests of NavigationController. The first starts navigation, runs the
 * NavigationService that Robolectric builds from the started intent, feeds GPS fixes through the
 * shadow LocationManager, and waits for each expected phrase from the shadow TextToSpeech. The
 * second drives recording directly through onLocation and checks what RideRepository stores.
 * NavigationController holds state across tests, so setUp resets singletons and tearDown stops
 * recording and navigation, whatever the test left running. All times are in milliseconds.
 */
package com.norlelin.camino.navigation

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.speech.tts.TextToSpeech
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norlelin.camino.appContext
import com.norlelin.camino.awaitUntil
import com.norlelin.camino.data.RideRepository
import com.norlelin.camino.data.db.CaminoDatabase
import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.ManeuverType
import com.norlelin.camino.domain.model.PlannedRoute
import com.norlelin.camino.domain.model.RouteProfile
import com.norlelin.camino.domain.model.RouteStep
import com.norlelin.camino.domain.model.Settings
import com.norlelin.camino.domain.model.TrackingPrecision
import com.norlelin.camino.domain.model.UserLocation
import com.norlelin.camino.domain.ride.RecordingState
import com.norlelin.camino.northLine
import com.norlelin.camino.resetAppSingletons
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AndroidJUnit4::class)
class NavigateAndRecordTest {
    /**
     * 11 points 100 m apart: the turn step starts at index 5, 500 m in, and the route ends at 1000
     * m.
     */
    private val points = northLine(GeoPoint(45.0, 5.0), 11)
    private val route = PlannedRoute(
        points = points,
        steps = listOf(
            RouteStep("Départ", ManeuverType.DEPART, 500.0, 100.0, null, null, 0, 5),
            RouteStep("Tournez à droite sur Av. Foch", ManeuverType.RIGHT, 500.0, 100.0, "Avenue Foch", null, 5, 10),
            RouteStep("Arrivée", ManeuverType.ARRIVE, 0.0, 0.0, null, null, 10, 10),
        ),
        waypoints = listOf(points.first(), points.last()),
        profile = RouteProfile.MOUNTAIN,
        distanceMeters = 1000.0, durationSeconds = 250.0, ascentMeters = 0.0, descentMeters = 0.0,
    )

    @Before
    fun setUp() = resetAppSingletons()

    @After
    fun tearDown() {
        // Also runs after a test has stopped everything itself, so that a failing test does not
        // leave the controller running for the next one.
        runBlocking { NavigationController.stopRecording(RideRepository(appContext())) }
        NavigationController.stopNavigation(appContext())
    }

    /**
     * Counts fixes so that each one gets a later timestamp than the one before.
     */
    private var fixes = 0

    /**
     * Builds a GPS Location at the given meters north and east of the start, with the same degree
     * conversion as the engine test, a speed of 5 m/s and an accuracy of 5 m.
     */
    private fun fix(metersNorth: Double, metersEast: Double = 0.0) = Location(LocationManager.GPS_PROVIDER).apply {
        // Five seconds between fixes, past the update interval the service asked for.
        fixes++
        time = fixes * 5_000L
        // Kept in step with time, at 5 s per fix.
        elapsedRealtimeNanos = fixes * 5_000_000_000L
        latitude = 45.0 + metersNorth / 111_195.0
        longitude = 5.0 + metersEast / (111_195.0 * Math.cos(Math.toRadians(45.0)))
        speed = 5f
        accuracy = 5f
    }

    @Test
    fun navigatesWithSpokenManeuversAnAlertAndArrival() {
        // Granted before navigation starts, so that the service can request location updates.
        shadowOf(appContext() as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        NavigationController.startNavigation(appContext(), route)
        val started = shadowOf(appContext() as Application).nextStartedService
        assertEquals("com.norlelin.camino.action.START_NAVIGATION", started.action)
        // The controller only starts the service by intent; the test creates it from that intent
        // and delivers the start command.
        val service = Robolectric.buildService(NavigationService::class.java, started).create().startCommand(0, 1).get()
        // Starting navigation also starts recording.
        awaitUntil { NavigationController.state.value.recordingState == RecordingState.RECORDING }
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The shadow engine does not initialise by itself, so the test reports success to it.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        val gps = shadowOf(appContext().getSystemService(LocationManager::class.java))

        // Each fix must lead to the given phrase; a fix that produces a different phrase makes the
        // test time out.
        fun feed(location: Location, spoken: String) {
            gps.simulateLocation(location)
            awaitUntil { shadowOf(tts).lastSpokenText == spoken }
        }
        // 200 m in leaves 300 m to the turn at 500 m.
        feed(fix(200.0), "Dans 300 mètres, tournez à droite sur avenue Foch")
        val progress = NavigationController.state.value.progress!!
        assertEquals(300.0, progress.distanceToNextManeuverMeters, 1.0)
        // The notification shows the raw instruction, not the spoken form.
        assertEquals("Tournez à droite sur Av. Foch", NavigationController.notificationText())
        // 380 m in leaves 120 m. At 485 m, 15 m remain, which is close enough for the imminent
        // form.
        feed(fix(380.0), "Dans 120 mètres, tournez à droite sur avenue Foch")
        feed(fix(485.0), "Tournez à droite sur avenue Foch")
        // 80 m east of the line is off route.
        feed(fix(600.0, metersEast = 80.0), "Vous avez quitté l'itinéraire")
        assertTrue(NavigationController.state.value.progress!!.isOffRoute)
        // 995 m is 5 m from the end, so this counts as arrival.
        feed(fix(995.0), "Vous êtes arrivé à destination")
        assertTrue(NavigationController.state.value.progress!!.hasArrived)

        NavigationController.stopNavigation(appContext())
        // Stopping sends the service another intent, which the test delivers by hand.
        val stop = shadowOf(appContext() as Application).nextStartedService
        service.onStartCommand(stop, 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(tts).isShutdown)
        // After stopping, the state is back to a default NavigationState.
        assertEquals(NavigationState(), NavigationController.state.value)
    }

    @Test
    fun aLongEnoughRideIsSavedWithItsPointsAndAShortOneIsNot() = runBlocking {
        val repository = RideRepository(appContext())
        // Auto-pause is off, so only the manual pause below affects the ride.
        val settings = Settings(autoPauseEnabled = false, trackingPrecision = TrackingPrecision.HIGH)
        NavigationController.startRecording(settings, nowMillis = 0)
        // 12 points 20 m apart, climbing 3 m each: 220 m and 33 m over the whole track.
        val track = northLine(GeoPoint(45.0, 5.0), 12, stepMeters = 20.0) { 300.0 + it * 3 }
        track.take(6).forEachIndexed { i, p -> NavigationController.onLocation(UserLocation(p, speedMetersPerSecond = 6f), i * 2_000L) }
        NavigationController.pauseRecording()
        assertEquals(RecordingState.PAUSED, NavigationController.state.value.recordingState)
        // A fix about 111 km north while paused is ignored; the distance stays at 220 m.
        NavigationController.onLocation(UserLocation(GeoPoint(46.0, 5.0), speedMetersPerSecond = 6f), 11_000)
        NavigationController.resumeRecording(nowMillis = 60_000)
        track.drop(6).forEachIndexed { i, p -> NavigationController.onLocation(UserLocation(p, speedMetersPerSecond = 6f), 62_000L + i * 2_000L) }
        // Total time runs from start(0) to stop(80 000), 80 s, paused time included.
        val id = NavigationController.stopRecording(repository, nowMillis = 80_000)!!

        val dao = CaminoDatabase.get(appContext()).rideDao()
        val ride = dao.getRide(id)!!
        assertEquals(12, dao.getPoints(id).size)
        assertEquals(220.0, ride.distanceMeters, 1.0)
        assertEquals(33.0, ride.ascentMeters, 0.0)
        assertEquals(80L, ride.totalTimeSeconds)
        // Recording without a route uses the default profile and a generated name.
        assertEquals(RouteProfile.DEFAULT.name, ride.profile)
        assertTrue(ride.name.startsWith("Sortie du "))
        assertEquals(id, NavigationController.state.value.savedRideId)

        NavigationController.startRecording(settings, nowMillis = 100_000)
        track.take(3).forEachIndexed { i, p -> NavigationController.onLocation(UserLocation(p), 100_000L + i * 2_000L) }
        // Three points, 40 m, are too short to save, so null comes back. The state still holds the
        // stats of the unsaved ride.
        assertNull(NavigationController.stopRecording(repository, nowMillis = 110_000))
        assertEquals(RecordingState.IDLE, NavigationController.state.value.recordingState)
        assertEquals(40.0, NavigationController.state.value.rideStats.distanceMeters, 1.0)
    }
}
