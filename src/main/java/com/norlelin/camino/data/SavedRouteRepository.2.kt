package com.norlelin.camino.data

import com.norlelin.camino.data.db.SavedRouteEntity
import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.ManeuverType
import com.norlelin.camino.domain.model.PlannedRoute
import com.norlelin.camino.domain.model.RouteProfile
import com.norlelin.camino.domain.model.RouteStep
import com.norlelin.camino.domain.model.SurfaceSection
import com.norlelin.camino.domain.model.SurfaceType

/** Converts a [PlannedRoute] to its persisted form. */
private fun PlannedRoute.toStored() = StoredRoute(
    points = points.map { StoredPoint(it.latitude, it.longitude, it.elevationMeters) },
    steps = steps.map {
        // Arguments are positional, so their order must match the StoredStep constructor exactly;
        // swapping two Int or Double fields would still compile but corrupt saved steps. The
        // maneuver is stored by its enum name, so renaming a ManeuverType constant makes existing
        // saves read back as UNKNOWN.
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
        // Positional order must mirror RouteStep's constructor, with first and last restoring the
        // point-index range. A stored maneuver name with no matching constant maps to UNKNOWN
        // instead of throwing as valueOf would, so a changed or corrupted name never fails the
        // whole route load.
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
