/*
 * Feeds RideRecorder a synthetic track with timestamps in milliseconds and checks the stats and
 * state it keeps. onLocation returns whether the fix was recorded. start comes before any fix, and
 * stop returns the final stats and leaves the recorder IDLE. The second test covers auto-pause
 * when standing still and resuming on movement.
 */
package com.norlelin.camino.domain

import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.UserLocation
import com.norlelin.camino.domain.ride.RecordingState
import com.norlelin.camino.domain.ride.RideRecorder
import com.norlelin.camino.northLine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RideRecorderTest {
    /**
     * Six points 15 m apart, with elevation rising 1.5 m per point: 75 m of distance and 7.5 m of
     * raw climb.
     */
    private val track = northLine(GeoPoint(45.0, 5.0), 6, stepMeters = 15.0) { i -> 100.0 + i * 1.5 }

    @Test
    fun accumulatesDistanceTimeSpeedAndClimbAtTheMinimumInterval() {
        val recorder = RideRecorder(autoPauseEnabled = false, minimumIntervalSeconds = 3)
        recorder.start(0)
        // Kept fixes are 3 s apart at speeds 5 to 10 m/s. The dropped fixes claim 50 m/s, so a max
        // speed of 10 shows they leave no trace.
        track.forEachIndexed { i, point ->
            assertTrue(recorder.onLocation(UserLocation(point, speedMetersPerSecond = 5f + i), i * 3_000L))
            // A fix one second later comes too soon and is dropped.
            assertFalse(recorder.onLocation(UserLocation(point, speedMetersPerSecond = 50f), i * 3_000L + 1_000))
        }
        val stats = recorder.stop(20_000)
        // Five gaps of 15 m give 75 m. Moving time is five 3 s gaps, 15 s, while elapsed time runs
        // from start(0) to stop(20 000), 20 s.
        assertEquals(75.0, stats.distanceMeters, 0.5)
        assertEquals(15L, stats.movingTimeSeconds)
        assertEquals(20L, stats.elapsedSeconds)
        assertEquals(10.0, stats.maxSpeedMetersPerSecond, 1e-9)
        // 7.5 m of climb in 1.5 m steps: only changes above the 2 m noise floor count.
        assertEquals(6.0, stats.ascentMeters, 1e-9)
        assertEquals(6, recorder.recordedPoints.size)
        assertEquals(RecordingState.IDLE, recorder.state)
    }

    @Test
    fun autoPausesWhenStillAndResumesOnMovement() {
        // Auto-pause after 10 s, with a 1 s interval so that none of the fixes below is dropped
        // for coming too soon.
        val recorder = RideRecorder(autoPauseEnabled = true, autoPauseAfterSeconds = 10, minimumIntervalSeconds = 1)
        recorder.start(0)
        recorder.onLocation(UserLocation(track[0], speedMetersPerSecond = 0f), 1_000)
        recorder.onLocation(UserLocation(track[0], speedMetersPerSecond = 0.2f), 6_000)
        // Speeds of 0 and 0.2 m/s have not yet lasted long enough to pause.
        assertEquals(RecordingState.RECORDING, recorder.state)
        // By 11 s no fix has gone above 0.2 m/s, so the recorder pauses and this fix is not
        // recorded.
        assertFalse(recorder.onLocation(UserLocation(track[0], speedMetersPerSecond = 0f), 11_000))
        assertEquals(RecordingState.PAUSED, recorder.state)
        // The fix that resumes is not recorded, the next one is.
        assertFalse(recorder.onLocation(UserLocation(track[1], speedMetersPerSecond = 4f), 40_000))
        assertEquals(RecordingState.RECORDING, recorder.state)
        // The expected 3 s of moving time is the 40 s to 43 s gap; the still fixes before the
        // pause add nothing.
        assertTrue(recorder.onLocation(UserLocation(track[2], speedMetersPerSecond = 4f), 43_000))
        // Paused time is not moving time.
        assertEquals(3L, recorder.stats.movingTimeSeconds)
    }
}
