/*
 * Holds navigation and ride-recording state for the whole process in one StateFlow that the rest
 * of the app observes. A ride runs through startRecording, then optional pauses and resumes, then
 * stopRecording. A new RideRecorder is created for each ride and cleared on stop, and the ride is
 * saved through the repository only if it is long enough. Starting or stopping navigation resets
 * the state and sends a start or stop action to NavigationService. Each location fix from
 * onLocation goes to the active recorder, and to the engine when a route is set, and the results
 * are merged into the state that notificationText reads.
 */
package com.norlelin.camino.navigation

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import com.norlelin.camino.data.RideRepository
import com.norlelin.camino.domain.model.PlannedRoute
import com.norlelin.camino.domain.model.RouteProfile
import com.norlelin.camino.domain.model.Settings
import com.norlelin.camino.domain.model.UserLocation
import com.norlelin.camino.domain.navigation.NavigationEngine
import com.norlelin.camino.domain.ride.RecordedPoint
import com.norlelin.camino.domain.ride.RecordingState
import com.norlelin.camino.domain.ride.RideRecorder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object NavigationController {

    data class SavedRide(
        val id: Long,
        val name: String,
        val points: List<RecordedPoint>,
    )

    /**
     * A ride is saved only when both limits are met: for example, 6 points over 40 m is dropped,
     * and 4 points over 300 m is dropped too.
     */
    private const val MIN_POINTS_TO_SAVE = 5
    private const val MIN_DISTANCE_TO_SAVE = 50.0

    private val engine = NavigationEngine()
    private val _state = MutableStateFlow(NavigationState())
    val state: StateFlow<NavigationState> = _state.asStateFlow()

    private var recorder: RideRecorder? = null
    /**
     * Kept here rather than read from the recorder, because stopRecording still needs it for the
     * name and startedAt after the recorder is cleared.
     */
    private var recordingStartedAtMillis: Long = 0L

    fun startRecording(settings: Settings, nowMillis: Long = System.currentTimeMillis()) {
        recordingStartedAtMillis = nowMillis
        val newRecorder = RideRecorder(
            autoPauseEnabled = settings.autoPauseEnabled,
            autoPauseAfterSeconds = settings.autoPauseAfterSeconds,
            minimumIntervalSeconds = settings.trackingPrecision.intervalSeconds,
        )
        newRecorder.start(nowMillis)
        recorder = newRecorder
        // Clearing savedRideId means an id from an earlier ride does not carry into the new
        // recording.
        _state.update { it.copy(recordingState = RecordingState.RECORDING, savedRideId = null) }
    }

    fun pauseRecording() {
        recorder?.pause()
        _state.update { it.copy(recordingState = RecordingState.PAUSED) }
    }

    fun resumeRecording(nowMillis: Long = System.currentTimeMillis()) {
        recorder?.resume(nowMillis)
        _state.update { it.copy(recordingState = RecordingState.RECORDING) }
    }

    suspend fun stopRecording(repository: RideRepository, nowMillis: Long = System.currentTimeMillis()): Long? {
        val active = recorder ?: return null
        val stats = active.stop(nowMillis)
        val points = active.recordedPoints
        // Clearing the recorder before saving means later onLocation calls no longer feed the
        // stopped ride, and a second stop returns null.
        recorder = null
        _state.update { it.copy(recordingState = RecordingState.IDLE, rideStats = stats) }

        // Rides that are too short are not persisted.
        if (points.size < MIN_POINTS_TO_SAVE || stats.distanceMeters < MIN_DISTANCE_TO_SAVE) {
            return null
        }

        val name = defaultRideName(recordingStartedAtMillis)
        // After stopNavigation the route is null, so the ride is then saved with
        // RouteProfile.DEFAULT.
        val profile = _state.value.route?.profile ?: RouteProfile.DEFAULT
        return repository.save(
            name = name,
            profile = profile,
            startedAt = recordingStartedAtMillis,
            endedAt = nowMillis,
            stats = stats,
            points = points,
        ).also { id ->
            _state.update { it.copy(savedRideId = id) }
            // Set only once repository.save has returned an id, so it always describes a persisted
            // ride.
            lastSavedRide = SavedRide(id, name, points)
        }
    }

    internal var lastSavedRide: SavedRide? = null
        private set

    /**
     * Only the id in the state is cleared, and lastSavedRide keeps its value.
     */
    fun clearSavedRide() {
        _state.update { it.copy(savedRideId = null) }
    }

    private fun defaultRideName(startedAtMillis: Long): String {
        // The pattern formats 14:05 as "14h05", with the month name written in French.
        val formatter = SimpleDateFormat("d MMMM yyyy 'à' HH'h'mm", Locale.FRANCE)
        return "Sortie du ${formatter.format(Date(startedAtMillis))}"
    }

    fun startNavigation(context: Context, route: PlannedRoute) {
        engine.reset()
        // The whole state is replaced rather than copied, so earlier location, progress and ride
        // fields go back to the NavigationState defaults.
        _state.value = NavigationState(isNavigating = true, route = route)
        val intent = Intent(context, NavigationService::class.java)
            .setAction("com.norlelin.camino.action.START_NAVIGATION")
        // Starting navigation uses the foreground-service path, while the stop action is sent with
        // a plain startService.
        ContextCompat.startForegroundService(context, intent)
    }

    fun stopNavigation(context: Context) {
        _state.value = NavigationState()
        context.startService(
            Intent(context, NavigationService::class.java)
                .setAction("com.norlelin.camino.action.STOP_NAVIGATION"),
        )
    }

    internal fun onLocation(location: UserLocation, nowMillis: Long = System.currentTimeMillis()) {
        val active = recorder
        active?.onLocation(location, nowMillis)
        _state.update { current ->
            val route = current.route
            // Progress is recomputed only while a route is set; otherwise the previous value is
            // kept.
            val progress = if (route != null) engine.update(route, location.point) else current.progress
            // The recorder's own state wins, so a pause the recorder enters by itself shows up in
            // the flow.
            val recordingState = active?.state ?: current.recordingState
            val stats = active?.stats ?: current.rideStats
            current.copy(
                location = location,
                progress = progress,
                recordingState = recordingState,
                rideStats = stats,
            )
        }
    }

    internal fun notificationText(): String {
        // An empty string is returned when there is no progress or no next step.
        val progress = _state.value.progress ?: return ""
        val nextStep = progress.nextStep ?: return ""
        return nextStep.instruction
    }

    /**
     * This is true on API 33 and above, where posting notifications needs a runtime permission.
     */
    internal val requiresNotificationPermission: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}
