/*
 * Drives PlanViewModel against OrsStandIn, a local HTTP server reached through a real OrsClient
 * and RouteRepository, and against MockWebServer for error answers. Searches, route computation
 * and GPX loading finish asynchronously, so after each view-model call the test polls uiState with
 * awaitUntil before reading results. The tests cover a via route and its reversal, each routing
 * failure as a message or an OrsException kind, and good and bad GPX files.
 */
package com.norlelin.camino.plan

import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norlelin.camino.R
import com.norlelin.camino.appContext
import com.norlelin.camino.awaitUntil
import com.norlelin.camino.data.RouteRepository
import com.norlelin.camino.data.remote.OrsClient
import com.norlelin.camino.data.remote.OrsException
import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.ManeuverType
import com.norlelin.camino.domain.model.RouteProfile
import com.norlelin.camino.stubs.OrsStandIn
import com.norlelin.camino.ui.plan.PlanMode
import com.norlelin.camino.ui.plan.PlanViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PlanRouteTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own server, which
     * tearDown closes.
     */
    private val ors = OrsStandIn()

    @After
    fun tearDown() = ors.close()

    /**
     * defaultProfile is a lambda, and onReset is expected to return to HIKING even after ROAD was
     * chosen.
     */
    private fun viewModel() = PlanViewModel(RouteRepository(OrsClient(ors.url, "test-key")), defaultProfile = { RouteProfile.HIKING })

    /**
     * Types a query into one waypoint and submits it. Then it waits until searching is off and at
     * least one result exists, and picks the first result.
     */
    private fun PlanViewModel.searchAndPick(waypointId: Long, text: String) {
        onQueryChanged(waypointId, text)
        onSearchSubmitted(waypointId)
        awaitUntil { !uiState.value.searching && uiState.value.results.isNotEmpty() }
        onPlaceSelected(waypointId, uiState.value.results.first())
    }

    @Test
    fun plansAViaRouteThenReversesIt() {
        val plan = viewModel()
        assertEquals(RouteProfile.HIKING, plan.uiState.value.profile)
        plan.onPlanningStarted()
        plan.onProfileSelected(RouteProfile.ROAD)
        plan.searchAndPick(0, "lyon")
        plan.searchAndPick(1, "GRENOBLE")
        // The added waypoint gets id 2 and is expected to sit between start (0) and end (1), which
        // gives the order Lyon, Chambéry, Grenoble.
        plan.onWaypointAdded()
        plan.searchAndPick(2, "chambery")
        assertEquals(listOf("Lyon", "Chambéry", "Grenoble"), plan.uiState.value.resolvedPoints.map { it.label })

        plan.onComputeRoute()
        awaitUntil { plan.uiState.value.route != null }
        val route = plan.uiState.value.route!!
        assertEquals(RouteProfile.ROAD, route.profile)
        assertEquals(listOf(ManeuverType.DEPART, ManeuverType.RIGHT, ManeuverType.ARRIVE), route.steps.map { it.maneuver })
        // Only a range of 120 to 140 km is checked, not an exact distance.
        assertTrue(route.distanceMeters in 120_000.0..140_000.0)
        assertTrue(route.ascentMeters > 0 && route.hasElevation)

        // Reversing computes the route again, so the test waits again. The first point then lies
        // near latitude 45.19, the Grenoble end, within 0.01.
        plan.onReverseRoute()
        awaitUntil { plan.uiState.value.route != null }
        assertEquals(listOf("Grenoble", "Chambéry", "Lyon"), plan.uiState.value.resolvedPoints.map { it.label })
        assertEquals(45.19, plan.uiState.value.route!!.points.first().latitude, 0.01)

        plan.onReset()
        assertEquals(RouteProfile.HIKING, plan.uiState.value.profile)
        assertEquals(PlanMode.IDLE, plan.uiState.value.mode)
    }

    @Test
    fun routeErrorsBecomeTheirKindAndMessage() {
        val plan = viewModel()
        plan.onPlanningStarted()
        // The test reads the message at once, so it expects this check to happen before any
        // request.
        plan.onComputeRoute()
        assertEquals(R.string.error_need_two_points, plan.uiState.value.messageRes)

        plan.onMapLongPressed(GeoPoint(45.0, 5.0))
        plan.onPendingMapPointAssigned(com.norlelin.camino.ui.plan.MapPointRole.START)
        plan.onMapLongPressed(GeoPoint(10.0, 5.0))
        plan.onPendingMapPointAssigned(com.norlelin.camino.ui.plan.MapPointRole.END)
        // OrsStandIn is expected to find no route from latitude 45 to latitude 10. The state then
        // holds both the message and a raw detail.
        plan.onComputeRoute()
        awaitUntil { !plan.uiState.value.computing }
        assertEquals(R.string.error_no_route, plan.uiState.value.messageRes)
        assertNotNull(plan.uiState.value.errorDetail)

        // Calls directions with two nearby points and returns the OrsException it must throw.
        // runBlocking is needed because directions suspends.
        fun kindOf(client: OrsClient) = assertThrows(OrsException::class.java) {
            runBlocking { client.directions(RouteProfile.ROAD, listOf(GeoPoint(45.0, 5.0), GeoPoint(45.1, 5.0))) }
        }
        assertEquals(OrsException.Kind.MISSING_API_KEY, kindOf(OrsClient(ors.url, "YOUR_ORS_API_KEY")).kind)
        // A single coordinate is expected to come back as a SERVER error whose detail mentions the
        // coordinates.
        val oneCoordinate = assertThrows(OrsException::class.java) {
            runBlocking { OrsClient(ors.url, "k").directions(RouteProfile.ROAD, listOf(GeoPoint(45.0, 5.0))) }
        }
        assertEquals(OrsException.Kind.SERVER, oneCoordinate.kind)
        assertTrue(oneCoordinate.detail!!.contains("coordinates"))
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(403).setBody("""{"error":"Access to this API has been disallowed"}"""))
            server.enqueue(MockResponse().setResponseCode(429).setBody("""{"error":"Rate Limit Exceeded"}"""))
            server.enqueue(MockResponse().setBody("""{"features":[{"geometry":"oops"}]}"""))
            val client = OrsClient(server.url("/").toString(), "k")
            val forbidden = kindOf(client)
            assertEquals(OrsException.Kind.INVALID_API_KEY to "Access to this API has been disallowed", forbidden.kind to forbidden.detail)
            assertEquals(OrsException.Kind.QUOTA_EXCEEDED, kindOf(client).kind)
            assertEquals(OrsException.Kind.MALFORMED_RESPONSE, kindOf(client).kind)
        }
        // Starting and then shutting the server down leaves a URL with nothing listening, which
        // must surface as NETWORK.
        val closed = MockWebServer().apply { start(); shutdown() }
        assertEquals(OrsException.Kind.NETWORK, kindOf(OrsClient(closed.url("/").toString(), "k")).kind)
    }

    @Test
    fun gpxFilesOpenAsReadyRoutesOrSayWhatIsWrong() {
        fun gpx(name: String, text: String) = Uri.fromFile(File(appContext().cacheDir, name).apply { writeText(text) })
        val plan = viewModel()
        plan.onGpxSelected(
            appContext().contentResolver,
            gpx(
                "tour.gpx",
                """<?xml version="1.0"?><gpx version="1.1" xmlns="http://www.topografix.com/GPX/1/1"><trk><name>Tour du lac</name><trkseg>
                <trkpt lat="45.0" lon="5.0"><ele>200</ele></trkpt><trkpt lat="45.001" lon="5.0"><ele>210</ele></trkpt>
                <trkpt lat="45.002" lon="5.0"><ele>205</ele></trkpt></trkseg></trk></gpx>""",
            ),
        )
        awaitUntil { plan.uiState.value.mode == PlanMode.LOADED }
        val route = plan.uiState.value.route!!
        assertEquals("Tour du lac", route.name)
        assertEquals(3, route.points.size)
        // The elevations 200, 210 and 205 give 10 m of climb (200 to 210) and 5 m of descent (210
        // to 205).
        assertEquals(10.0 to 5.0, route.ascentMeters to route.descentMeters)
        assertEquals(listOf(route.points.first(), route.points.last()), route.waypoints)
        assertEquals(ManeuverType.DEPART, route.steps.first().maneuver)

        // An empty track segment must give error_gpx_empty and also clear the route loaded just
        // before.
        plan.onGpxSelected(appContext().contentResolver, gpx("empty.gpx", """<gpx><trk><trkseg></trkseg></trk></gpx>"""))
        awaitUntil { !plan.uiState.value.computing }
        assertEquals(R.string.error_gpx_empty, plan.uiState.value.messageRes)
        assertNull(plan.uiState.value.route)

        // The trkpt element is never closed, so the XML cannot be parsed.
        plan.onGpxSelected(appContext().contentResolver, gpx("broken.gpx", """<gpx><trk><trkpt lat="45" lon="5"></trk>"""))
        awaitUntil { !plan.uiState.value.computing }
        assertEquals(R.string.error_gpx_malformed, plan.uiState.value.messageRes)

        plan.onGpxSelected(appContext().contentResolver, Uri.fromFile(File(appContext().cacheDir, "missing.gpx")))
        awaitUntil { !plan.uiState.value.computing }
        assertEquals(R.string.error_gpx_unreadable, plan.uiState.value.messageRes)
    }
}
