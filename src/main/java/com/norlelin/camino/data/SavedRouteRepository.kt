/*
 * Persists planned routes as database rows, each holding summary numbers and a JSON payload with
 * the full route, and reads them back. save and saveFromServer convert a PlannedRoute to
 * StoredRoute with toStored and encode it with the shared json instance. load decodes that payload
 * and rebuilds the route with toPlannedRoute. observeAll maps rows to lightweight SavedRoute
 * summaries without decoding any payload. Enums are stored by their names and read back through
 * enumOrDefault, so a name with no matching constant falls back to a default instead of failing.
 */
package com.norlelin.camino.data

import android.content.Context

import com.norlelin.camino.data.db.CaminoDatabase
import com.norlelin.camino.data.db.SavedRouteDao
import com.norlelin.camino.data.db.SavedRouteEntity
import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.ManeuverType
import com.norlelin.camino.domain.model.PlannedRoute
import com.norlelin.camino.domain.model.RouteProfile
import com.norlelin.camino.domain.model.RouteStep
import com.norlelin.camino.domain.model.SurfaceSection
import com.norlelin.camino.domain.model.SurfaceType
import com.norlelin.camino.domain.navigation.RouteStepGenerator

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class SavedRouteRepository(context: Context) {

    private val dao = CaminoDatabase.get(context).savedRouteDao()
    /**
     * With ignoreUnknownKeys, a payload carrying fields that StoredRoute does not declare still
     * decodes instead of throwing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Saved itineraries, without the geometry. */
    fun observeAll(): Flow<List<SavedRoute>> =
        dao.observeAll().map { rows -> rows.map { it.toSavedRoute() } }

    /** Saves [route] under [name] (defaults to the route's name), returning its id. */
    suspend fun save(route: PlannedRoute, name: String): Long {
        // A blank or whitespace-only name falls back to the route's own name, and to "Parcours"
        // when that is null as well.
        val label = name.ifBlank { route.name ?: "Parcours" }
        return dao.insert(
            SavedRouteEntity(
                name = label,
                profile = route.profile.name,
                savedAtMillis = System.currentTimeMillis(),
                distanceMeters = route.distanceMeters,
                durationSeconds = route.durationSeconds,
                ascentMeters = route.ascentMeters,
                descentMeters = route.descentMeters,
                payloadJson = json.encodeToString(route.toStored())
            )
        )
    }

    /** Loads the full route (geometry) for a saved itinerary. */
    suspend fun load(routeId: Long): PlannedRoute? {
        // A missing row and a payload that fails to decode both give null, so callers cannot tell
        // the two cases apart.
        val row = dao.find(routeId) ?: return null
        return runCatching {
            // The row's name replaces whatever name the route had when it was saved, so a label
            // given at save time wins on reload.
            json.decodeFromString<StoredRoute>(row.payloadJson).toPlannedRoute(row.name)
        }.getOrNull()
    }

    suspend fun delete(routeId: Long) {
        dao.delete(routeId)
    }

    /** How many itineraries are stored. */
    suspend fun count(): Int = dao.count()

    /** Server ids already imported. */
    suspend fun remoteIds(): Set<Long> = dao.remoteIds().toSet()

    /**
     * Imports a route computed server-side. The steps are regenerated locally from
     * the geometry. Returns the new local row id.
     */
    suspend fun saveFromServer(
        remoteId: Long,
        name: String,
        profileName: String,
        points: List<GeoPoint>,
        waypoints: List<GeoPoint>,
        steps: List<Triple<String, String, Double>>,
        distanceMeters: Double,
        durationSeconds: Double,
        ascentMeters: Double,
        descentMeters: Double
    ): Long {
        // An unrecognised profile name is not an error; it silently becomes RouteProfile.DEFAULT.
        val profile = RouteProfile.values().firstOrNull { it.name == profileName } ?: RouteProfile.DEFAULT
        // The average speed in metres per second is derived from the totals, for example 10000 m
        // over 2000 s gives 5.0. A zero or negative duration would divide badly, so it uses 5.0
        // instead.
        val speed = if (durationSeconds > 0) distanceMeters / durationSeconds else 5.0
        // Steps are rebuilt from the points by RouteStepGenerator at the derived speed rather than
        // taken from the steps argument. When no waypoints are given, the first and last points
        // stand in for them: an empty point list yields no waypoints, and a single point appears
        // twice.
        val route = PlannedRoute(
            points = points,
            steps = RouteStepGenerator.generate(points, speed),
            waypoints = waypoints.ifEmpty { listOfNotNull(points.firstOrNull(), points.lastOrNull()) },
            profile = profile,
            distanceMeters = distanceMeters,
            durationSeconds = durationSeconds,
            ascentMeters = ascentMeters,
            descentMeters = descentMeters,
            name = name
        )
        // Storing remoteId is what lets remoteIds() report this server route as already imported.
        return dao.insert(
            SavedRouteEntity(
                name = name,
                profile = profile.name,
                savedAtMillis = System.currentTimeMillis(),
                distanceMeters = distanceMeters,
                durationSeconds = durationSeconds,
                ascentMeters = ascentMeters,
                descentMeters = descentMeters,
                payloadJson = json.encodeToString(route.toStored()),
                remoteId = remoteId
            )
        )
    }
}

/** Converts a [PlannedRoute] to its persisted form. */
private fun PlannedRoute.toStored() = StoredRoute(
    points = points.map { StoredPoint(it.latitude, it.longitude, it.elevationMeters) },
    steps = steps.map {
        // The arguments are positional, so their order must match the StoredStep constructor;
        // swapping two fields of the same type would still compile and would corrupt saved data.
        StoredStep(
            it.instruction, it.maneuver.name, it.distanceMeters, it.durationSeconds,
            it.roadName, it.exitNumber, it.firstPointIndex, it.lastPointIndex,
        )
    },
    waypoints = waypoints.map { StoredPoint(it.latitude, it.longitude, it.elevationMeters) },
    profile = profile.name,
    distanceMeters = distanceMeters,
    durationSeconds = durationSeconds,
    ascentMeters = ascentMeters,
    descentMeters = descentMeters,
    surfaces = surfaceSections.map { StoredSurface(it.firstPointIndex, it.lastPointIndex, it.surface.name) },
)

/** Rebuilds a [PlannedRoute] from its persisted form. */
private fun StoredRoute.toPlannedRoute(name: String) = PlannedRoute(
    points = points.map { GeoPoint(it.lat, it.lon, it.ele) },
    steps = steps.map {
        // Positional like StoredStep, mirroring that order; a maneuver name with no matching
        // constant loads as ManeuverType.UNKNOWN.
        RouteStep(
            it.instruction, it.maneuver.enumOrDefault(ManeuverType.UNKNOWN), it.distance,
            it.duration, it.roadName, it.exitNumber, it.first, it.last,
        )
    },
    waypoints = waypoints.map { GeoPoint(it.lat, it.lon, it.ele) },
    profile = profile.enumOrDefault(RouteProfile.DEFAULT),
    distanceMeters = distanceMeters,
    durationSeconds = durationSeconds,
    ascentMeters = ascentMeters,
    descentMeters = descentMeters,
    surfaceSections = surfaces.map { SurfaceSection(it.first, it.last, it.surface.enumOrDefault(SurfaceType.UNKNOWN)) },
    name = name,
)

/** Converts a summary entity into the lightweight domain model. */
private fun SavedRouteEntity.toSavedRoute() = SavedRoute(
    id = id,
    name = name,
    profile = profile.enumOrDefault(RouteProfile.DEFAULT),
    savedAtMillis = savedAtMillis,
    distanceMeters = distanceMeters,
    durationSeconds = durationSeconds,
    ascentMeters = ascentMeters,
    descentMeters = descentMeters,
)

/** Looks up the enum constant with this name, falling back to [default] when none matches. */
private inline fun <reified T : Enum<T>> String.enumOrDefault(default: T): T =
    enumValues<T>().find { it.name == this } ?: default
