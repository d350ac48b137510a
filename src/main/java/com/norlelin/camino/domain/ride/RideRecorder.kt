/*
 * Builds a ride log and its running totals from location fixes fed to onLocation along with the
 * caller's clock. start resets everything and has to come first, since fixes are only stored while
 * recording. Each fix passes auto-pause, then a minimum-interval filter, and is then stored.
 * Distance, moving time, top speed and climb change only on fixes that moved at least a few
 * metres. stop fixes the elapsed time but keeps the points until the next start.
 */
package com.norlelin.camino.domain.ride

import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.UserLocation

/**
 * Accumulates a recorded ride from location fixes passed to [onLocation] with the current time.
 *
 * Sampling interval and auto-pause live here, so they stay testable with synthetic fixes.
 */
class RideRecorder(
    private val autoPauseEnabled: Boolean = true,
    private val autoPauseAfterSeconds: Int = 120,
    private val minimumIntervalSeconds: Int = 3
) {
    var state: RecordingState = RecordingState.IDLE
        private set
    var stats: RideStats = RideStats()
        private set
    /**
     * Returns a copy, so callers never see later additions.
     */
    val recordedPoints: List<RecordedPoint> get() = points.toList()

    private val points: MutableList<RecordedPoint> = mutableListOf()
    private var startedAtMillis: Long = 0L
    private var lastPointMillis: Long? = null
    private var lastMovingMillis: Long = 0L
    private var stillSinceMillis: Long? = null
    /**
     * Altitude of the last committed climb or descent; null until a stored fix that moved, or the
     * first stored fix, carries an elevation.
     */
    private var elevationReference: Double? = null

    fun start(nowMillis: Long) {
        points.clear()
        stats = RideStats()
        startedAtMillis = nowMillis
        lastPointMillis = null
        lastMovingMillis = nowMillis
        elevationReference = null
        stillSinceMillis = null
        state = RecordingState.RECORDING
    }

    fun pause() {
        if (state == RecordingState.RECORDING) state = RecordingState.PAUSED
    }

    fun resume(nowMillis: Long) {
        if (state == RecordingState.PAUSED) {
            state = RecordingState.RECORDING
            // Restarting the moving clock here keeps paused time out of movingTimeSeconds.
            lastMovingMillis = nowMillis
            stillSinceMillis = null
        }
    }

    fun stop(nowMillis: Long): RideStats {
        state = RecordingState.IDLE
        // Elapsed time is wall-clock time since start, pauses included, truncated to whole
        // seconds.
        stats = stats.copy(elapsedSeconds = ((nowMillis - startedAtMillis) / 1000).coerceAtLeast(0))
        return stats
    }

    /** Returns true when the fix was recorded, false when it was filtered or paused. */
    fun onLocation(location: UserLocation, nowMillis: Long): Boolean {
        // Outside recording, the fix only lets movement end a pause; even a fix that resumes
        // recording is not stored.
        if (state != RecordingState.RECORDING) {
            applyAutoPause(location, nowMillis)
            return false
        }
        applyAutoPause(location, nowMillis)
        if (state != RecordingState.RECORDING) return false

        val lastMillis = lastPointMillis
        // With the default 3 s interval, a fix 2999 ms after the last stored one is dropped.
        if (lastMillis != null && nowMillis - lastMillis < minimumIntervalSeconds * 1000L) return false

        val last = points.lastOrNull()
        val delta = last?.point?.distanceTo(location.point) ?: 0.0
        val moved = delta >= MIN_MOVEMENT_METERS

        points.add(RecordedPoint(location.point, nowMillis, location.speedMetersPerSecond))
        lastPointMillis = nowMillis
        // Still fixes are stored but add nothing, and the first fix adds no distance or time.
        // Moving time is the gap since the last moving fix: a last move at 10000 ms and this fix
        // at 16000 ms adds 6 s.
        if (moved || last == null) {
            stats = stats.copy(
                distanceMeters = stats.distanceMeters + if (moved) delta else 0.0,
                movingTimeSeconds = stats.movingTimeSeconds +
                    if (last == null) 0L else ((nowMillis - lastMovingMillis) / 1000).coerceAtLeast(0),
                maxSpeedMetersPerSecond = maxOf(stats.maxSpeedMetersPerSecond, location.speedMetersPerSecond?.toDouble() ?: 0.0)
            )
            lastMovingMillis = nowMillis
            updateElevation(location.point)
        }
        stats = stats.copy(elapsedSeconds = ((nowMillis - startedAtMillis) / 1000).coerceAtLeast(0))
        return true
    }

    private fun applyAutoPause(location: UserLocation, nowMillis: Long) {
        if (!autoPauseEnabled) return
        // A missing speed counts as standing still.
        val speed = location.speedMetersPerSecond ?: 0f
        val still = speed < STILL_SPEED_THRESHOLD
        // A fix at or above the threshold clears the still timer and resumes a pause, whether the
        // pause came from here or from pause().
        if (!still) {
            stillSinceMillis = null
            if (state == RecordingState.PAUSED) resume(nowMillis)
            return
        }
        // The still period starts at the first slow fix: with the 120 s default, slow fixes from 0
        // ms pause recording at 120000 ms.
        val since = stillSinceMillis ?: nowMillis.also { stillSinceMillis = it }
        if (state == RecordingState.RECORDING &&
            nowMillis - since >= autoPauseAfterSeconds * 1000L
        ) {
            pause()
        }
    }

    private fun updateElevation(point: GeoPoint) {
        val elevation = point.elevationMeters ?: return
        val reference = elevationReference
        if (reference == null) {
            elevationReference = elevation
            return
        }
        // Example: with a 100 m reference, a 101.5 m fix is ignored, while a 102.5 m fix adds 2.5
        // m ascent and becomes the new reference.
        val diff = elevation - reference
        // Hysteresis: only commit a climb/descent change once it exceeds the noise floor,
        // so GPS altitude jitter doesn't inflate the totals.
        when {
            diff > ELEVATION_NOISE_METERS -> {
                stats = stats.copy(ascentMeters = stats.ascentMeters + diff)
                elevationReference = elevation
            }
            diff < -ELEVATION_NOISE_METERS -> {
                stats = stats.copy(descentMeters = stats.descentMeters - diff)
                elevationReference = elevation
            }
        }
    }

    private companion object {
        const val MIN_MOVEMENT_METERS = 3.0
        const val ELEVATION_NOISE_METERS = 2.0
        const val STILL_SPEED_THRESHOLD = 0.7f
    }
}
