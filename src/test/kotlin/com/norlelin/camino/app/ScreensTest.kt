package com.norlelin.camino.app

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norlelin.camino.MainActivity
import com.norlelin.camino.appContext
import com.norlelin.camino.data.RideRepository
import com.norlelin.camino.data.SavedRouteRepository
import com.norlelin.camino.data.settings.SettingsRepository
import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.PlannedRoute
import com.norlelin.camino.domain.model.RouteProfile
import com.norlelin.camino.domain.ride.RecordedPoint
import com.norlelin.camino.domain.ride.RideStats
import com.norlelin.camino.northLine
import com.norlelin.camino.resetAppSingletons
import com.norlelin.camino.stubs.CaminoServerStandIn
import com.norlelin.camino.ui.about.CHANGELOG
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each screen of the menu, through MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ScreensTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Six points 100 m apart going north from 45.0, 5.0 (500 m in all). The list is reused as the
     * recorded track of every ride and as the geometry of the saved route.
     */
    private val track = northLine(GeoPoint(45.0, 5.0), 6)

    @Before
    fun setUp() = resetAppSingletons()

    @After
    fun tearDown() {
        scenario?.close()
    }

    /**
     * Stores a ride that started two hours ago and lasted one hour, one point per second. Its
     * distance comes from the given stats, not from the 500 m track, so each test sets the
     * kilometres it expects.
     */
    private fun saveRide(name: String, distance: Double) = runBlocking {
        val start = System.currentTimeMillis() - 7_200_000
        RideRepository(appContext()).save(
            name, RouteProfile.ROAD, start, start + 3_600_000,
            RideStats(distanceMeters = distance, movingTimeSeconds = 3_000, elapsedSeconds = 3_600),
            track.mapIndexed { i, p -> RecordedPoint(p, start + i * 1_000L, 5f) },
        )
    }

    /**
     * Launches a fresh activity on each call, then walks the menu to the named item.
     */
    private fun open(menuItem: String) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithContentDescription("Camino").performClick()
        rule.onNodeWithText(menuItem).performClick()
        rule.waitForIdle()
    }

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Targets the editable field whose text matches [label] exactly, which is how a field is found
     * by its label.
     */
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    @Test
    fun historyOpensARideAndDeletesIt() {
        saveRide("Tour du lac", 12_000.0)
        open("Historique")
        waitFor("Tour du lac")
        rule.onNodeWithText("Tour du lac", substring = true).performClick()
        waitFor("Temps en mouvement")
        rule.onNodeWithContentDescription("Supprimer la sortie").performClick()
        waitFor("Aucune sortie enregistrée")
    }

    @Test
    fun statsShowTheTotalsAndRecords() {
        saveRide("Matin", 30_000.0)
        saveRide("Soir", 12_000.0)
        open("Statistiques")
        waitFor("Distance totale")
        // 42 km is the total, 30 + 12. 30 km is the longest ride, shown as the record.
        rule.onNodeWithText("42 km").assertExists()
        rule.onNodeWithText("30 km").assertExists()
    }

    @Test
    fun aSettingChangedIsStored() {
        open("Réglages")
        rule.onNodeWithText("Vibrer aux manœuvres").performScrollTo().performClick()
        // Reads the stored flag through a new repository and polls, because the write lands
        // asynchronously. The toggle must start on for false to show a change.
        rule.waitUntil(5_000) { runBlocking { !SettingsRepository(appContext()).settings.first().vibrateOnManeuver } }
    }

    @Test
    fun anOfflineRegionAroundThePositionIsDownloadedAndDeleted() {
        shadowOf(appContext() as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The region is centred on this last known fix, which the expected label repeats at five
        // decimals.
        shadowOf(appContext().getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 45.76; longitude = 4.84; time = System.currentTimeMillis() },
        )
        open("Cartes hors ligne")
        rule.onNodeWithText("Télécharger autour de moi").performClick()
        waitFor("45.76000, 4.84000")
        rule.onNodeWithText("Zone téléchargée").assertExists()
        rule.onNodeWithText("Supprimer").performClick()
        waitFor("Aucune carte hors ligne")
    }

    @Test
    fun theChangelogScrollsToItsOldestRelease() {
        open("Nouveautés")
        // The oldest release is the last CHANGELOG entry. Scrolling to it shows the list reaches
        // its end.
        rule.onNodeWithText(CHANGELOG.last().version).performScrollTo().assertIsDisplayed()
    }

    @Test
    fun aSavedRouteOpensInThePlan() {
        runBlocking {
            // Stored before launch: a hiking route with no steps, waypoints at the track's two
            // ends, and a name passed apart from the route.
            SavedRouteRepository(appContext()).save(
                PlannedRoute(track, emptyList(), listOf(track.first(), track.last()), RouteProfile.HIKING, 500.0, 400.0, 0.0, 0.0),
                "Boucle du dimanche",
            )
        }
        open("Parcours enregistrés")
        waitFor("Boucle du dimanche")
        rule.onNodeWithText("Boucle du dimanche").performClick()
        waitFor("Trace chargée")
        rule.onNodeWithText("Boucle du dimanche").assertExists()
    }

    @Test
    fun registersWaitsForApprovalLogsInAndSyncs() {
        CaminoServerStandIn().use { server ->
            saveRide("Col", 20_000.0)
            open("Compte")
            type("Adresse du serveur", server.url)
            // Two nodes carry this text. Index 0 switches to the sign-up form, and index 1 is its
            // submit button further down, hence the scroll before the click.
            rule.onAllNodesWithText("Créer un compte")[0].performClick()
            type("E-mail", "lea@example.org")
            type("Mot de passe", "secret")
            type("Nom affiché", "Léa")
            rule.onAllNodesWithText("Créer un compte")[1].performScrollTo().performClick()
            waitFor("Compte en attente")

            server.approve("lea@example.org")
            rule.onNodeWithText("Retour à la connexion").performClick()
            rule.onAllNodesWithText("Se connecter")[0].performClick()
            // The e-mail is not typed again, so the form must keep it from registration.
            type("Mot de passe", "secret")
            rule.onAllNodesWithText("Se connecter")[1].performScrollTo().performClick()
            waitFor("Connecté en tant que Léa")
            waitFor("1 sortie(s) en attente d’envoi")
            rule.onNodeWithText("Synchroniser maintenant").performClick()
            waitFor("1 sortie(s) envoyée(s)")
            assertFalse(server.uploadedRides().isEmpty())
        }
    }
}
