/*
 * Passes place search and route planning straight through to an OrsClient, and turns a GPX
 * document behind a content Uri into a PlannedRoute. The import runs on the IO dispatcher. It
 * opens the stream through the ContentResolver, maps any failure to open it to a GpxException of
 * kind UNREADABLE, and hands the open stream to GpxReader. The stream is closed afterwards whether
 * reading succeeds or throws.
 */
package com.norlelin.camino.data

import android.content.ContentResolver
import android.net.Uri
import com.norlelin.camino.data.gpx.GpxException
import com.norlelin.camino.data.gpx.GpxReader
import com.norlelin.camino.data.remote.OrsClient
import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.Place
import com.norlelin.camino.domain.model.PlannedRoute
import com.norlelin.camino.domain.model.RouteProfile
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Itinéraires : calcul et recherche de lieux via OpenRouteService, import de traces GPX. */
class RouteRepository(private val client: OrsClient = OrsClient()) {

    val hasApiKey: Boolean get() = client.hasApiKey

    suspend fun searchPlaces(query: String, focus: GeoPoint?): List<Place> = client.searchPlaces(query, focus)

    suspend fun planRoute(profile: RouteProfile, points: List<GeoPoint>): PlannedRoute = client.directions(profile, points)

    /** Lit la trace GPX de [uri] ; toute erreur de lecture est levée en [GpxException]. */
    suspend fun importGpx(resolver: ContentResolver, uri: Uri, profile: RouteProfile): PlannedRoute =
        withContext(Dispatchers.IO) {
            // openInputStream can also return null instead of throwing. The elvis below maps that
            // to UNREADABLE without a cause, so an unopenable file becomes GpxException either
            // way.
            val input = try {
                resolver.openInputStream(uri)
            } catch (error: IOException) {
                throw GpxException(GpxException.Kind.UNREADABLE, error)
            } catch (error: SecurityException) {
                throw GpxException(GpxException.Kind.UNREADABLE, error)
            } ?: throw GpxException(GpxException.Kind.UNREADABLE)
            input.use { GpxReader.read(it, profile) }
        }
}
