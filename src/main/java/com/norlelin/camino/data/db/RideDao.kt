package com.norlelin.camino.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface RideDao {
    /** Returns the generated row id of the new ride. */
    @Insert
    suspend fun insertRide(ride: RideEntity): Long

    @Insert
    suspend fun insertPoints(points: List<RidePointEntity>)

    /**
     * Inserts the ride, then its points with the new ride id, in one transaction. Returns the id.
     */
    @Transaction
    suspend fun insertRideWithPoints(ride: RideEntity, points: List<RidePointEntity>): Long {
        val id = insertRide(ride)
        // copy leaves the caller's list untouched. Each stored point carries the id that
        // insertRide just returned.
        insertPoints(points.map { it.copy(rideId = id) })
        return id
    }

    /** Newest first; the Flow emits again whenever rides changes. */
    @Query("SELECT * FROM rides ORDER BY startedAtMillis DESC")
    fun observeRides(): Flow<List<RideEntity>>

    /** Totals and records over every ride; zeros when there is none. */
    @Query(
        "SELECT COUNT(*) AS rideCount, COALESCE(SUM(distanceMeters), 0) AS totalDistanceMeters, " +
            "COALESCE(SUM(ascentMeters), 0) AS totalAscentMeters, " +
            "COALESCE(SUM(movingTimeSeconds), 0) AS totalMovingTimeSeconds, " +
            "COALESCE(MAX(distanceMeters), 0) AS longestRideMeters, " +
            "COALESCE(MAX(ascentMeters), 0) AS biggestClimbMeters, " +
            "COALESCE(MAX(averageSpeedMetersPerSecond), 0) AS bestAverageSpeedMetersPerSecond FROM rides",
    )
    /**
     * SUM and MAX give NULL over no rows; COALESCE turns that into 0. COUNT is already 0.
     */
    fun observeTotals(): Flow<RideTotals>

    @Query("SELECT * FROM rides WHERE id = :id")
    suspend fun getRide(id: Long): RideEntity?

    /** The ride's points in recording order. */
    @Query("SELECT * FROM ride_points WHERE rideId = :rideId ORDER BY timestampMillis, id")
    suspend fun getPoints(rideId: Long): List<RidePointEntity>

    /** Its points go with it through the foreign key cascade. */
    @Query("DELETE FROM rides WHERE id = :id")
    suspend fun deleteRide(id: Long)

    @Query("DELETE FROM rides")
    suspend fun deleteAll()

    /** Removes the rides that ended before [cutoffMillis]; returns how many. */
    @Query("DELETE FROM rides WHERE endedAtMillis < :cutoffMillis")
    suspend fun deleteEndedBefore(cutoffMillis: Long): Int

    /** How many rides have not been sent to the server yet. */
    @Query("SELECT COUNT(*) FROM rides WHERE remoteId IS NULL")
    fun observeUnsyncedCount(): Flow<Int>

    /** Rides not sent yet, oldest first, at most [limit]. */
    @Query("SELECT * FROM rides WHERE remoteId IS NULL ORDER BY startedAtMillis LIMIT :limit")
    suspend fun getUnsyncedRides(limit: Int): List<RideEntity>

    /**
     * A non-null remoteId takes the ride out of observeUnsyncedCount and getUnsyncedRides.
     */
    @Query("UPDATE rides SET remoteId = :remoteId WHERE id = :id")
    suspend fun markSynced(id: Long, remoteId: Long)

    @Query("UPDATE rides SET shareUrl = :url WHERE id = :id")
    suspend fun setShareUrl(id: Long, url: String?)

    /** Forgets every ride's server id and share link, so all of them are pending again. */
    @Query("UPDATE rides SET remoteId = NULL, shareUrl = NULL")
    suspend fun clearSyncState()
}
