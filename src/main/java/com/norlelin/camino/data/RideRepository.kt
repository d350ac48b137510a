package com.norlelin.camino.data

import android.content.Context
import com.norlelin.camino.data.db.CaminoDatabase
import com.norlelin.camino.data.db.RideEntity
import com.norlelin.camino.data.db.RidePointEntity
import com.norlelin.camino.domain.model.RouteProfile
import com.norlelin.camino.domain.ride.RecordedPoint
import com.norlelin.camino.domain.ride.RideStats

/** Sorties enregistrées : une ligne par sortie, et ses points GPS. */
class RideRepository(context: Context) {

    private val dao = CaminoDatabase.get(context).rideDao()

    /** Enregistre une sortie terminée avec ses points, en une transaction ; renvoie son identifiant. */
    suspend fun save(
        name: String,
        profile: RouteProfile,
        startedAt: Long,
        endedAt: Long,
        stats: RideStats,
        points: List<RecordedPoint>,
    ): Long {
        val ride = RideEntity(
            name = name,
            profile = profile.name,
            startedAtMillis = startedAt,
            endedAtMillis = endedAt,
            distanceMeters = stats.distanceMeters,
            movingTimeSeconds = stats.movingTimeSeconds,
            totalTimeSeconds = stats.elapsedSeconds,
            ascentMeters = stats.ascentMeters,
            descentMeters = stats.descentMeters,
            maxSpeedMetersPerSecond = stats.maxSpeedMetersPerSecond,
            // Moyenne sur le temps en mouvement ; nulle si la sortie n'a jamais bougé.
            averageSpeedMetersPerSecond =
                if (stats.movingTimeSeconds > 0) stats.distanceMeters / stats.movingTimeSeconds else 0.0,
        )
        val rows = points.map {
            RidePointEntity(
                rideId = 0,
                latitude = it.point.latitude,
                longitude = it.point.longitude,
                elevationMeters = it.point.elevationMeters,
                timestampMillis = it.timestampMillis,
                speedMetersPerSecond = it.speedMetersPerSecond,
            )
        }
        return dao.insertRideWithPoints(ride, rows)
    }
}
