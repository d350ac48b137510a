/*
 * Exercises the Room database through its DAOs on a fresh database per test. It covers rides
 * inserted with their points, list order, the totals query, cascade and age-based deletion, sync
 * markers, and opening a file written in the version 1 schema. CaminoDatabase.get returns a shared
 * instance, which resetAppSingletons clears before each test so the database reopens in that
 * test's folders.
 */
package com.norlelin.camino.data

import android.database.sqlite.SQLiteDatabase
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norlelin.camino.appContext
import com.norlelin.camino.data.db.CaminoDatabase
import com.norlelin.camino.data.db.RideEntity
import com.norlelin.camino.data.db.RidePointEntity
import com.norlelin.camino.resetAppSingletons
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RideDatabaseTest {
    @Before
    fun setUp() = resetAppSingletons()

    /**
     * Builds a one-hour ride with descent equal to ascent and a fixed top speed, so only distance,
     * ascent and average speed differ between rides.
     */
    private fun ride(name: String, startedAt: Long, distance: Double, ascent: Double, average: Double) = RideEntity(
        name = name, profile = "ROAD", startedAtMillis = startedAt, endedAtMillis = startedAt + 3_600_000,
        distanceMeters = distance, movingTimeSeconds = 3_000, totalTimeSeconds = 3_600, ascentMeters = ascent,
        descentMeters = ascent, maxSpeedMetersPerSecond = 12.0, averageSpeedMetersPerSecond = average,
    )

    /**
     * rideId is 0 here. The check on rideId below shows insertRideWithPoints gives each point the
     * new ride's id.
     */
    private fun point(i: Int, elevation: Double? = 100.0) =
        RidePointEntity(rideId = 0, latitude = 45.0 + i * 0.001, longitude = 5.0, elevationMeters = elevation, timestampMillis = i * 1_000L, speedMetersPerSecond = 4.5f)

    @Test
    fun ridesKeepTheirPointsTotalsAndCascadeOnDelete() = runBlocking {
        val dao = CaminoDatabase.get(appContext()).rideDao()
        val morning = dao.insertRideWithPoints(ride("Matin", 1_000, 20_000.0, 300.0, 6.0), listOf(point(0), point(1, null), point(2)))
        val evening = dao.insertRideWithPoints(ride("Soir", 9_000_000, 35_000.0, 150.0, 7.5), listOf(point(0)))

        // Newest first: Soir started at 9,000,000 ms, after Matin at 1,000 ms.
        assertEquals(listOf("Soir", "Matin"), dao.observeRides().first().map { it.name })
        val points = dao.getPoints(morning)
        assertEquals(listOf(morning, morning, morning), points.map { it.rideId })
        assertNull(points[1].elevationMeters)
        assertEquals(4.5f, points[0].speedMetersPerSecond)

        // Sums: 20,000 + 35,000 m of distance, 300 + 150 m of ascent, 2 × 3,000 s moving. Maxima:
        // 35,000 m longest, 300 m climb, 7.5 m/s best average.
        val totals = dao.observeTotals().first()
        assertEquals(2, totals.rideCount)
        assertEquals(55_000.0, totals.totalDistanceMeters, 0.0)
        assertEquals(450.0, totals.totalAscentMeters, 0.0)
        assertEquals(6_000L, totals.totalMovingTimeSeconds)
        assertEquals(35_000.0, totals.longestRideMeters, 0.0)
        assertEquals(300.0, totals.biggestClimbMeters, 0.0)
        assertEquals(7.5, totals.bestAverageSpeedMetersPerSecond, 0.0)

        dao.deleteRide(morning)
        // The points go with their ride, as the points table's ON DELETE CASCADE key requires.
        assertEquals(emptyList<RidePointEntity>(), dao.getPoints(morning))
        // Soir ended at 9,000,000 + 3,600,000 = 12,600,000 ms, before 20,000,000, so it is the one
        // row deleted.
        assertEquals(1, dao.deleteEndedBefore(20_000_000))
        assertNull(dao.getRide(evening))
        assertEquals(0, dao.observeTotals().first().rideCount)
    }

    @Test
    fun syncStateIsMarkedAndCleared() = runBlocking {
        val dao = CaminoDatabase.get(appContext()).rideDao()
        val id = dao.insertRideWithPoints(ride("Matin", 1_000, 20_000.0, 300.0, 6.0), emptyList())
        // A new ride counts as unsynced until markSynced gives it a remote id.
        assertEquals(1, dao.observeUnsyncedCount().first())
        dao.markSynced(id, remoteId = 77)
        dao.setShareUrl(id, "https://camino.example/s/abc")
        assertEquals(0, dao.getUnsyncedRides(10).size)
        assertEquals("https://camino.example/s/abc", dao.getRide(id)!!.shareUrl)
        // clearSyncState puts every ride back in the upload queue and drops its remote id.
        dao.clearSyncState()
        assertEquals(listOf(id), dao.getUnsyncedRides(10).map { it.id })
        assertNull(dao.getRide(id)!!.remoteId)
    }

    @Test
    fun aVersionOneDatabaseIsMigratedToFour() = runBlocking {
        // The file is created under the name the database opens, before CaminoDatabase.get is
        // called, so Room finds an existing file instead of creating one.
        val file = appContext().getDatabasePath("camino.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `rides` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `profile` TEXT NOT NULL, `startedAtMillis` INTEGER NOT NULL, `endedAtMillis` INTEGER NOT NULL, `distanceMeters` REAL NOT NULL, `movingTimeSeconds` INTEGER NOT NULL, `totalTimeSeconds` INTEGER NOT NULL, `ascentMeters` REAL NOT NULL, `descentMeters` REAL NOT NULL, `maxSpeedMetersPerSecond` REAL NOT NULL, `averageSpeedMetersPerSecond` REAL NOT NULL)")
            db.execSQL("CREATE TABLE `ride_points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rideId` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `elevation` REAL, `timestampMillis` INTEGER NOT NULL, `speedMetersPerSecond` REAL, FOREIGN KEY(`rideId`) REFERENCES `rides`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
            db.execSQL("CREATE INDEX `index_ride_points_rideId` ON `ride_points` (`rideId`)")
            db.execSQL("INSERT INTO rides (name, profile, startedAtMillis, endedAtMillis, distanceMeters, movingTimeSeconds, totalTimeSeconds, ascentMeters, descentMeters, maxSpeedMetersPerSecond, averageSpeedMetersPerSecond) VALUES ('Ancienne', 'ROAD', 1, 2, 1000, 10, 20, 5, 5, 3, 2)")
            // The user version is what marks this file as the version 1 schema that must be
            // migrated.
            db.version = 1
        }
        val database = CaminoDatabase.get(appContext())
        // The row from version 1 survives, its remoteId column reads null, and the saved routes
        // table exists but is empty.
        val old = database.rideDao().observeRides().first().single()
        assertEquals("Ancienne", old.name)
        assertNull(old.remoteId)
        assertEquals(0, database.savedRouteDao().count())
        assertEquals(emptyList<Long>(), database.savedRouteDao().remoteIds())
    }
}
