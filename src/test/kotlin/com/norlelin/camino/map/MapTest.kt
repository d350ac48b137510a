/*
 * Checks the map helpers on a bare MapLibre Style, the gestures of the MapScreen composable, and
 * offline region download through OfflineMapsViewModel, under Robolectric. Route overlays are read
 * back by parsing the GeoJSON held by named sources. The style helpers are Style extension
 * functions; ensureRouteLayers is called before the setters, which then write into the sources and
 * layers it sets up.
 */
package com.norlelin.camino.map

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norlelin.camino.appContext
import com.norlelin.camino.awaitUntil
import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.PlannedRoute
import com.norlelin.camino.domain.model.RouteProfile
import com.norlelin.camino.northLine
import com.norlelin.camino.ui.map.MapScreen
import com.norlelin.camino.ui.map.RouteStyleColors
import com.norlelin.camino.ui.map.colorForGrade
import com.norlelin.camino.ui.map.ensureRouteLayers
import com.norlelin.camino.ui.map.setRoute
import com.norlelin.camino.ui.map.setRouteFlowVisible
import com.norlelin.camino.ui.map.setUserLocation
import com.norlelin.camino.ui.map.setWaypoints
import com.norlelin.camino.ui.offline.OfflineMapsViewModel
import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.FeatureCollection
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class MapTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * 25 points 50 m apart, 1200 m in all. Waypoints sit at the first point, the middle point
     * (index 12, 600 m) and the last point; the caller supplies the elevation.
     */
    private fun route(elevation: (Int) -> Double?) = northLine(GeoPoint(45.0, 5.0), 25, 50.0, elevation).let {
        PlannedRoute(it, emptyList(), listOf(it.first(), it[12], it.last()), RouteProfile.GRAVEL, 1200.0, 240.0, 0.0, 0.0)
    }

    /**
     * Parses the GeoJSON of a named source into its features; the !! fails the test if the source
     * or its data is missing.
     */
    private fun features(style: Style, source: String) =
        FeatureCollection.fromJson(style.getSourceAs<GeoJsonSource>(source)!!.geoJson!!).features()!!

    @Test
    fun routeOverlayColoursSlopesAndMarksWaypointsAndUser() {
        // A Style built with null and never attached to a map.
        val style = Style(null)
        style.ensureRouteLayers(appContext(), RouteStyleColors(Color.Red, Color.Black, Color.Blue, Color.White))
        // Flat for 600 m, then rising 4 m per 50 m, which is 8 %.
        val hilly = route { i -> if (i <= 12) 100.0 else 100.0 + (i - 12) * 4.0 }
        style.setRoute(hilly, showSlopeColors = true)
        // With slope colours on, the route splits into one feature per grade segment, each
        // carrying its colour.
        assertEquals(listOf("#4C9A4C", "#C0392B"), features(style, "camino-route").map { it.getStringProperty("camino-grade-color") })
        style.setRoute(hilly, showSlopeColors = false)
        // With slope colours off, the whole route is a single feature.
        assertEquals(1, features(style, "camino-route").size)
        style.setRoute(route { null })
        // Without elevation there is one feature and it has no grade colour.
        assertNull(features(style, "camino-route").single().getStringProperty("camino-grade-color"))

        style.setWaypoints(hilly.waypoints)
        // The first waypoint is start, inner ones are via, and the last is end.
        assertEquals(listOf("start", "via", "end"), features(style, "camino-waypoints").map { it.getStringProperty("camino-waypoint-kind") })
        style.setUserLocation(GeoPoint(45.0, 5.0))
        // GeoJSON writes longitude before latitude.
        assertTrue(style.getSourceAs<GeoJsonSource>("camino-user")!!.geoJson!!.contains("5.0,45.0"))
        style.setUserLocation(null)
        // null leaves the user source as an empty collection.
        assertTrue(features(style, "camino-user").isEmpty())
        assertNotNull(style.getImage("camino-arrow"))
        style.setRouteFlowVisible(false)
        assertEquals("none", (style.getLayer("camino-route-flow") as LineLayer).getProperty("visibility"))

        // Sample grades across the colour scale: a steep descent, a gentle descent, 5 % and 13 %.
        assertEquals(Color(0xFF2C7BB6), colorForGrade(-9.0))
        assertEquals(Color(0xFF4C9A4C), colorForGrade(-3.0))
        assertEquals(Color(0xFFE2711D), colorForGrade(5.0))
        assertEquals(Color(0xFF7B241C), colorForGrade(13.0))
    }

    @Test
    fun aPanLeavesFollowModeAndALongPressReachesTheCaller() {
        val pressed = mutableListOf<GeoPoint>()
        rule.setContent {
            // isNavigating starts the map in follow mode, where no recenter button is shown.
            MapScreen(
                route = route { null }, userPoint = GeoPoint(45.0, 5.0), isNavigating = true,
                onMapLongClick = { pressed += it },
            )
        }
        rule.waitForIdle()
        rule.onNodeWithContentDescription("Recentrer").assertDoesNotExist()
        // A pan leaves follow mode, and the recenter button appears.
        rule.onRoot().performTouchInput { swipeLeft() }
        rule.waitForIdle()
        rule.onNodeWithContentDescription("Recentrer").assertExists()
        // A long press at the centre reports the geographic point under it to the callback.
        rule.onRoot().performTouchInput { longClick(center) }
        rule.waitForIdle()
        // The camera still looks at its starting point (46.6, 2.4): no fix came after the map was ready.
        assertEquals(46.6, pressed.single().latitude, 0.05)
    }

    @Test
    fun downloadsListsAndDeletesAnOfflineRegion() {
        val offline = OfflineMapsViewModel(appContext() as Application)
        offline.onRadiusChanged(5)
        offline.download("Autour de Lyon", GeoPoint(45.76, 4.84))
        awaitUntil { offline.uiState.value.regions.any { it.name == "Autour de Lyon" } }
        val state = offline.uiState.value
        // Once the region is listed, progress is cleared to null and a positive size is recorded.
        assertNull(state.progressPercent)
        assertTrue(state.lastSizeBytes!! > 0)
        // The region is deleted by its id, found by name.
        offline.delete(state.regions.single { it.name == "Autour de Lyon" }.id)
        awaitUntil { offline.uiState.value.regions.none { it.name == "Autour de Lyon" } }
    }
}
