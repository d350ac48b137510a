package com.norlelin.camino.data.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.TrackingPrecision
import com.norlelin.camino.domain.model.UserLocation
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** Position de l'appareil, lue sur le [LocationManager] d'Android. */
class LocationClient(context: Context) {

    private val appContext = context.applicationContext
    private val manager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** Cadence des positions demandées : intervalle minimal et déplacement minimal entre deux. */
    class LocationProfile(val intervalMillis: Long, val minDistanceMeters: Float) {
        /**
         * BATTERY_SAVER asks for at most one fix per 30 s and 25 m. navigation with a 2 s
         * precision gives 2000 ms, and 0 m still reports while standing still.
         */
        companion object {
            /** Position ambiante de la carte : rare et peu précise, pour ménager la batterie. */
            val BATTERY_SAVER = LocationProfile(intervalMillis = 30_000L, minDistanceMeters = 25f)

            /** Suivi de navigation, à l'intervalle du réglage de précision. */
            fun navigation(precision: TrackingPrecision) =
                LocationProfile(intervalMillis = precision.intervalSeconds * 1_000L, minDistanceMeters = 0f)
        }
    }

    /**
     * Either fine or coarse permission is enough.
     */
    val hasLocationPermission: Boolean
        get() = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            ContextCompat.checkSelfPermission(appContext, it) == PackageManager.PERMISSION_GRANTED
        }

    fun isLocationEnabled(): Boolean = LocationManagerCompat.isLocationEnabled(manager)

    /** The most recent fix any provider still holds, or null without permission or fix. */
    @SuppressLint("MissingPermission")
    fun lastKnownLocation(): UserLocation? {
        if (!hasLocationPermission) return null
        // Only enabled providers are asked. One that throws is skipped, and the newest fix by time
        // wins.
        return manager.getProviders(true)
            .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
            .maxByOrNull { it.time }
            ?.toUserLocation()
    }

    /** Positions from GPS (or the network when GPS is off) at the [profile]'s pace, until cancelled. */
    @SuppressLint("MissingPermission")
    fun locationUpdates(profile: LocationProfile): Flow<UserLocation> = callbackFlow {
        // trySend never blocks the listener; its result is ignored.
        val listener = LocationListener { location -> trySend(location.toUserLocation()) }
        // The provider is chosen once, when collection starts. Turning GPS on later does not
        // switch it.
        val provider = if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            LocationManager.NETWORK_PROVIDER
        } else {
            LocationManager.GPS_PROVIDER
        }
        if (!hasLocationPermission) {
            // Without permission the flow completes without emitting and without an error.
            close()
        } else {
            // Callbacks arrive on the main thread.
            manager.requestLocationUpdates(provider, profile.intervalMillis, profile.minDistanceMeters, listener, Looper.getMainLooper())
        }
        // Keeps the flow open until it is cancelled, then unregisters the listener.
        awaitClose { manager.removeUpdates(listener) }
    }

    /**
     * Fields the fix lacks become null rather than 0.
     */
    private fun Location.toUserLocation() = UserLocation(
        point = GeoPoint(latitude, longitude, if (hasAltitude()) altitude else null),
        bearingDegrees = if (hasBearing()) bearing else null,
        speedMetersPerSecond = if (hasSpeed()) speed else null,
        accuracyMeters = if (hasAccuracy()) accuracy else null,
        timestampMillis = time,
    )
}
