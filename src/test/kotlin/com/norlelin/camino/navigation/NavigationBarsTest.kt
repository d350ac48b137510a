/*
 * Renders both navigation bars from one fixed NavigationProgress and checks the figures they show
 * and the buttons they wire. The bars get only plain values and callbacks. Each callback adds a
 * tag to a shared list, so the last assertion checks both which callbacks fired and in what order.
 */
package com.norlelin.camino.navigation

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.ManeuverType
import com.norlelin.camino.domain.model.RouteStep
import com.norlelin.camino.domain.navigation.NavigationProgress
import com.norlelin.camino.domain.ride.RecordingState
import com.norlelin.camino.ui.nav.ManeuverBar
import com.norlelin.camino.ui.nav.NavigationStatsBar
import androidx.compose.foundation.layout.Column
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Robolectric lays the composition out on a 411 by 891 dp screen, so the bars get a fixed phone
 * size.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class NavigationBarsTest {
    @get:Rule
    val rule = createComposeRule()

    private val progress = NavigationProgress(
        matchedIndex = 2, snappedPoint = GeoPoint(45.0, 5.0), lateralDistanceMeters = 3.0,
        distanceTraveledMeters = 2_400.0, distanceRemainingMeters = 12_600.0, ascentRemainingMeters = 120.0,
        currentStep = null,
        nextStep = RouteStep("Tournez à gauche", ManeuverType.LEFT, 0.0, 0.0, "Rue Haute", null, 5, 9),
        distanceToNextManeuverMeters = 340.0, isOffRoute = false, isWrongWay = false,
        estimatedTimeRemainingSeconds = 2_700.0, hasArrived = false,
    )

    @Test
    fun barsShowTheManeuverTheStatsAndTheRecordingActions() {
        val clicks = mutableListOf<String>()
        rule.setContent {
            Column {
                ManeuverBar(progress = progress, batteryPercent = 64)
                // This copy differs only in isOffRoute, so the off-route label can be checked next
                // to the normal bar.
                ManeuverBar(progress = progress.copy(isOffRoute = true))
                NavigationStatsBar(
                    progress = progress, speedMetersPerSecond = 5f, averageSpeedMetersPerSecond = 4.0,
                    recordingState = RecordingState.RECORDING,
                    onStartRecording = { clicks += "start" }, onPauseRecording = { clicks += "pause" },
                    onResumeRecording = { clicks += "resume" }, onStopRecording = { clicks += "stop" },
                    onStop = { clicks += "navigation" }, onReturnToStart = { clicks += "return" },
                )
            }
        }
        // The expected text follows from progress. 5 m/s × 3.6 gives 18,0 km/h. The 2 400 m
        // travelled show as 2,4 km, the 12 600 m remaining as 13 km and the 2 700 s as 45 min. The
        // unmerged tree lets text be found inside merged semantics nodes.
        listOf("340 m", "Rue Haute", "64 %", "Hors itinéraire", "18,0 km/h", "2,4 km", "13 km", "120 m", "45 min")
            .forEach { rule.onNodeWithText(it, useUnmergedTree = true).assertExists() }
        rule.onNodeWithText("Pause").performClick()
        // Matching is on the whole text by default, so this does not select the "Arrêter la
        // navigation" button.
        rule.onNodeWithText("Arrêter").performClick()
        rule.onNodeWithText("Revenir au départ").performClick()
        rule.onNodeWithText("Arrêter la navigation").performClick()
        assertEquals(listOf("pause", "stop", "return", "navigation"), clicks)
    }
}
