package com.norlelin.camino.data

import android.content.Context
import com.norlelin.camino.data.db.CaminoDatabase
import com.norlelin.camino.data.db.RideEntity
import com.norlelin.camino.data.db.RidePointEntity
import com.norlelin.camino.data.db.RideTotals
import com.norlelin.camino.data.settings.SettingsRepository
import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.RouteProfile
import com.norlelin.camino.domain.ride.RecordedPoint
import com.norlelin.camino.domain.ride.RideStats
import java.util.Calendar
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/** Sorties enregistrées : une ligne par sortie, et ses points GPS. */
class RideRepository(context: Context) {

    private val dao = CaminoDatabase.get(context).rideDao()
    private val settingsRepository = SettingsRepository(context)

    /** Les sorties, la plus récente d'abord. */
    fun observeRides(): Flow<List<RideEntity>> = dao.observeRides()

    /** Totaux et records de toutes les sorties. */
    fun observeTotals(): Flow<RideTotals> = dao.observeTotals()

    suspend fun getRide(id: Long): RideEntity? = dao.getRide(id)

    /** Le tracé d'une sortie, dans l'ordre d'enregistrement. */
    suspend fun getPoints(id: Long): List<GeoPoint> =
        dao.getPoints(id).map { GeoPoint(it.latitude, it.longitude, it.elevationMeters) }

    /** Ses points partent avec elle. */
    suspend fun deleteRide(id: Long) = dao.deleteRide(id)

    suspend fun deleteAll() = dao.deleteAll()

    /**
     * Supprime les sorties terminées avant la durée de conservation choisie (en mois de calendrier) ;
     * FOREVER les garde toutes. Renvoie le nombre de sorties supprimées.
     */
    suspend fun purgeExpired(nowMillis: Long = System.currentTimeMillis()): Int {
        // A null month count (FOREVER) returns 0 without touching the database.
        val months = settingsRepository.settings.first().historyRetention.months ?: return 0
        // Calendar months, in the default time zone, rather than fixed days: 31 March minus 1
        // month gives the last day of February. Rides that ended strictly before that instant go.
        val cutoff = Calendar.getInstance().apply {
            timeInMillis = nowMillis
            add(Calendar.MONTH, -months)
        }.timeInMillis
        return dao.deleteEndedBefore(cutoff)
    }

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
        // rideId 0 is only a placeholder; insertRideWithPoints replaces it with the new ride's id.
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
        // The purge runs after the insert has committed and outside its transaction. If the purge
        // throws, the ride stays stored but the caller still gets the exception.
        return dao.insertRideWithPoints(ride, rows).also { purgeExpired() }
    }
}
