package com.norlelin.camino.app

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norlelin.camino.MainActivity
import com.norlelin.camino.appContext
import com.norlelin.camino.data.settings.SettingsRepository
import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.UserLocation
import com.norlelin.camino.navigation.NavigationController
import com.norlelin.camino.resetAppSingletons
import com.norlelin.camino.stubs.CaminoServerStandIn
import com.norlelin.camino.stubs.OrsStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app as a user meets it, through MainActivity; the build points ORS at 127.0.0.1:8089 (README). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    /**
     * An empty rule starts no activity of its own, so each test can choose its launch intent and
     * the rule only reaches the content that launch brings.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Created with each test instance on the port the routing client calls, so searches and route
     * requests in every test get its answers.
     */
    private val ors = OrsStandIn(port = 8089)
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() = resetAppSingletons()

    @After
    fun tearDown() {
        scenario?.close()
        // NavigationController is shared across tests. Stopping it here keeps a navigation started
        // by one test from leaking into the next.
        NavigationController.stopNavigation(appContext())
        ors.close()
    }

    private fun launch(intent: Intent? = null) {
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
        rule.waitForIdle()
    }

    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * [field] indexes both the editable fields and the search buttons in screen order, so 0
     * targets the first place field and 1 the second. The result row is then picked by part of its
     * label.
     */
    private fun searchAndPick(field: Int, query: String, result: String) {
        rule.onAllNodes(hasSetTextAction())[field].performTextInput(query)
        rule.onAllNodesWithContentDescription("Rechercher")[field].performClick()
        waitFor(result, substring = true)
        rule.onNodeWithText(result, substring = true).performClick()
        rule.waitForIdle()
    }

    /**
     * By default builds a 21-point track climbing north from 45.0 to 45.02, with elevations from
     * 300 to 400 m. It is written to the cache folder and opened as a file Uri sent explicitly to
     * MainActivity, the way another app would hand over a GPX.
     */
    private fun gpxIntent(
        gpx: String = """<gpx version="1.1"><trk><name>Col de la Croix</name><trkseg>""" +
            (0..20).joinToString("") { """<trkpt lat="${45.0 + it * 0.001}" lon="5.0"><ele>${300 + it * 5}</ele></trkpt>""" } +
            "</trkseg></trk></gpx>",
    ): Intent {
        val file = File(appContext().cacheDir, "col.gpx").apply { writeText(gpx) }
        return Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(appContext(), MainActivity::class.java)
    }

    @Test
    fun plansARouteWithSearchedPlacesAndShowsItsSummary() {
        launch()
        rule.onNodeWithText("Planifier une sortie").performClick()
        searchAndPick(0, "lyon", "Auvergne-Rhône-Alpes")
        searchAndPick(1, "annecy", "Annecy, Auvergne")
        rule.onNodeWithText("Calculer l’itinéraire").performClick()
        waitFor("Démarrer la navigation")
        listOf("Distance", "Durée", "Dénivelé +", "Profil d’altitude", "Revêtement").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun aLongPressOnTheMapPlacesAWaypointInTheChosenRole() {
        launch()
        rule.onRoot().performTouchInput { longClick(center) }
        waitFor("Point choisi")
        rule.onNodeWithText("Arrivée").performClick()
        rule.waitForIdle()
        // The map starts on France (46.6, 2.4): the arrival field now holds that point.
        rule.onNode(hasSetTextAction() and hasText("46.60000, 2.40000")).assertExists()
    }

    @Test
    fun aGpxOpenedWithCaminoIsNavigatedWithTheManeuverBar() {
        // Navigation waits for GPS fixes, so the fine location permission is granted before the
        // activity launches.
        shadowOf(appContext() as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        launch(gpxIntent())
        waitFor("Col de la Croix")
        rule.onNodeWithText("Trace chargée").assertExists()
        rule.onNodeWithText("Démarrer la navigation").performClick()
        waitFor("En attente du GPS…")
        assertTrue(NavigationController.state.value.isNavigating)
        // The fix goes straight into the controller, not through LocationManager. At 45.005 the
        // rider is 5 steps into a track that ends at 45.02, so 0.015° × about 111 km/° gives about
        // 1,670 m, shown as 1,7 km.
        NavigationController.onLocation(UserLocation(GeoPoint(45.005, 5.0), speedMetersPerSecond = 4f))
        waitFor("Restant")
        // 1.7 km left, which is also the distance to the arrival in the maneuver bar.
        rule.onAllNodes(hasText("1,7 km")).assertCountEquals(2)
        rule.onNodeWithText("Arrêter la navigation").performClick()
        // Waits on the controller state rather than the screen, since stopping completes
        // asynchronously.
        rule.waitUntil(5_000) { !NavigationController.state.value.isNavigating }
    }

    @Test
    fun aGpxWithoutPointsSaysSoOnTheFirstScreen() {
        // A track segment with no points: the app must stay on its first screen and show the
        // no-points message there.
        launch(gpxIntent("<gpx><trk><trkseg></trkseg></trk></gpx>"))
        waitFor("Ce fichier GPX ne contient aucun point.")
        rule.onNodeWithText("Planifier une sortie").assertExists()
    }

    @Test
    fun theUpdateBannerOffersANewerVersion() {
        val apk = File.createTempFile("camino", ".apk").apply { writeBytes(ByteArray(10)) }
        CaminoServerStandIn(apk = apk, versionCode = 12, versionName = "1.2.0").use { server ->
            runBlocking { SettingsRepository(appContext()).update { it.copy(serverUrl = server.url) } }
            launch()
            waitFor("Mise à jour disponible")
            rule.onNodeWithText("Version 1.2.0").assertExists()
            rule.onNodeWithText("Installer").assertExists()
        }
    }
}
