/*
 * Robolectric integration tests for ride history. Rides are saved through RideRepository, then
 * HistoryViewModel lists, totals, opens, shares and deletes them. A second test checks retention
 * purging and the automatic GPX export after a recorded ride. State flows are collected in an
 * unconfined scope and polled with awaitUntil. Shared files are read back through the chooser
 * intent that the app starts. Singletons are reset before each test, and the collecting scope is
 * cancelled after it.
 */
package com.norlelin.camino.history

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norlelin.camino.appContext
import com.norlelin.camino.awaitUntil
import com.norlelin.camino.data.RideRepository
import com.norlelin.camino.data.db.CaminoDatabase
import com.norlelin.camino.data.gpx.GpxReader
import com.norlelin.camino.data.settings.SettingsRepository
import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.HistoryRetention
import com.norlelin.camino.domain.model.RouteProfile
import com.norlelin.camino.domain.model.Settings
import com.norlelin.camino.domain.model.UserLocation
import com.norlelin.camino.domain.ride.RecordedPoint
import com.norlelin.camino.domain.ride.RideStats
import com.norlelin.camino.navigation.NavigationController
import com.norlelin.camino.northLine
import com.norlelin.camino.resetAppSingletons
import com.norlelin.camino.ui.afterRideSaved
import com.norlelin.camino.ui.history.HistoryViewModel
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HistoryTest {
    private val day = 86_400_000L
    private val now = System.currentTimeMillis()
    /**
     * Holds the collectors started with launchIn, so rides and totals are observed while the test
     * polls them.
     */
    private val watchers = CoroutineScope(Dispatchers.Unconfined)
    /**
     * Five points with elevation 300 m plus 10 m per index, which the GPX round trip must give
     * back unchanged.
     */
    private val track = northLine(GeoPoint(45.0, 5.0), 5) { 300.0 + it * 10 }

    @Before
    fun setUp() = resetAppSingletons()

    @After
    fun tearDown() = watchers.cancel()

    /**
     * Saves a one-hour ride ending at endedAt, with points one minute apart, and returns the id
     * that save produces.
     */
    private fun save(name: String, endedAt: Long, distance: Double) = runBlocking {
        RideRepository(appContext()).save(
            name, RouteProfile.GRAVEL, endedAt - 3_600_000, endedAt,
            RideStats(distanceMeters = distance, movingTimeSeconds = 3_000, elapsedSeconds = 3_600, ascentMeters = 40.0),
            track.mapIndexed { i, p -> RecordedPoint(p, endedAt - 3_600_000 + i * 60_000L, 5f) },
        )
    }

    /**
     * Pops the next started activity and expects a chooser that wraps a send intent. It then reads
     * the bytes behind that intent's stream URI through the content resolver.
     */
    private fun nextShared(): Pair<Intent, ByteArray> {
        val chooser = shadowOf(appContext() as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        return send to appContext().contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    @Test
    fun listsOpensSharesAndDeletesRides() {
        val older = save("Col du matin", now - 2 * day, 30_000.0)
        val newer = save("Tour du lac", now - day, 12_000.0)
        val history = HistoryViewModel(appContext() as Application)
        history.rides.launchIn(watchers)
        history.totals.launchIn(watchers)
        // Waits on both flows, since each one updates on its own.
        awaitUntil { history.rides.value.size == 2 && history.totals.value?.rideCount == 2 }
        // The newer ride is listed first.
        assertEquals(listOf("Tour du lac", "Col du matin"), history.rides.value.map { it.name })
        // 30 000 m + 12 000 m.
        assertEquals(42_000.0, history.totals.value!!.totalDistanceMeters, 0.0)

        history.openRide(newer)
        awaitUntil { history.selectedRide.value != null }
        assertEquals(track, history.selectedRide.value!!.points)

        history.shareRideAsGpx(newer)
        awaitUntil { shadowOf(appContext() as Application).peekNextStartedActivity() != null }
        val (gpxIntent, gpx) = nextShared()
        assertEquals("application/gpx+xml", gpxIntent.type)
        val read = GpxReader.read(gpx.inputStream(), RouteProfile.GRAVEL)
        assertEquals("Tour du lac", read.name)
        assertEquals(track, read.points)

        history.shareRideAsImage(newer)
        // A longer timeout than the default, for rendering the image.
        awaitUntil(30_000) { shadowOf(appContext() as Application).peekNextStartedActivity() != null }
        val (imageIntent, png) = nextShared()
        assertEquals("image/png", imageIntent.type)
        // PNG signature, then the IHDR chunk with the width and the height.
        assertEquals(0x89.toByte(), png[0])
        // The IHDR width and height are big-endian ints starting at byte 16; ByteBuffer reads
        // big-endian by default. The expected image is 1080 × 1350.
        assertEquals(1080 to 1350, ByteBuffer.wrap(png, 16, 8).let { it.int to it.int })

        // Deleting the open ride also clears selectedRide and removes its stored points.
        history.deleteRide(newer)
        awaitUntil { history.selectedRide.value == null && history.rides.value.size == 1 }
        assertTrue(runBlocking { CaminoDatabase.get(appContext()).rideDao().getPoints(newer) }.isEmpty())
        history.deleteAll()
        awaitUntil { history.rides.value.isEmpty() && history.totals.value?.rideCount == 0 }
        // deleteAll also removes the older ride.
        assertNull(runBlocking { RideRepository(appContext()).getRide(older) })
    }

    @Test
    fun retentionKeepsOnlyTheChosenMonthsAndAutoExportSharesTheNewRide() = runBlocking {
        val repository = RideRepository(appContext())
        val old = save("Hiver dernier", now - 200 * day, 10_000.0)
        val recent = save("Printemps", now - 100 * day, 10_000.0)
        // Under the default settings the 200-day-old ride survives.
        assertEquals(0, repository.purgeExpired())
        SettingsRepository(appContext()).update { it.copy(historyRetention = HistoryRetention.SIX_MONTHS, autoExportGpx = true) }
        // With six months of retention, the 200-day ride goes and the 100-day ride stays.
        assertEquals(1, repository.purgeExpired())
        assertNull(repository.getRide(old))
        assertEquals("Printemps", repository.getRide(recent)!!.name)

        // Eight fixes 30 m apart, 5 s apart, with auto-pause off, make a ride that is saved; the
        // !! expects an id back.
        NavigationController.startRecording(Settings(autoPauseEnabled = false), nowMillis = 0)
        northLine(GeoPoint(45.0, 5.0), 8, 30.0).forEachIndexed { i, p -> NavigationController.onLocation(UserLocation(p), i * 5_000L) }
        NavigationController.stopRecording(repository, nowMillis = 40_000)!!
        // With autoExportGpx on, this shares the saved ride as GPX, which nextShared picks up.
        afterRideSaved(appContext())
        val (_, gpx) = nextShared()
        // All eight fixes come back in the exported file.
        assertEquals(8, GpxReader.read(gpx.inputStream(), RouteProfile.GRAVEL).points.size)
    }
}
