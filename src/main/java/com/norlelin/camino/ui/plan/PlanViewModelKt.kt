@file:JvmName("PlanViewModelKt")

package com.norlelin.camino.ui.plan

import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.Place
import java.util.Locale

/** Rough average moving speed: 5 m/s ≈ 18 km/h. */
private const val DEFAULT_AVERAGE_SPEED_METERS_PER_SECOND = 5.0

/** Returns a copy of this field bound to a confirmed [Place], labelled with its name. */
internal fun WaypointField.resolvedWith(place: Place): WaypointField =
    copy(query = place.label, place = place)

/**
 * Short coordinate label for a map-picked point. Locale.ROOT writes decimal points, so the comma
 * only separates latitude from longitude.
 */
internal fun GeoPoint.toShortLabel(): String =
    "%.5f, %.5f".format(Locale.ROOT, latitude, longitude)
