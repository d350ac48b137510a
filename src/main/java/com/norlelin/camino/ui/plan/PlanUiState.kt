package com.norlelin.camino.ui.plan

import com.norlelin.camino.R
import com.norlelin.camino.data.gpx.GpxException
import com.norlelin.camino.data.remote.OrsException
import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.MapViewMode
import com.norlelin.camino.domain.model.Place
import com.norlelin.camino.domain.model.PlannedRoute
import com.norlelin.camino.domain.model.RouteProfile

/** Immutable snapshot of everything the Plan screen renders. */
data class PlanUiState(
    /** Current session mode — drives which actions are available. */
    val mode: PlanMode = PlanMode.IDLE,
    /** Active routing profile. */
    val profile: RouteProfile = RouteProfile.DEFAULT,
    /** Waypoint fields, in travel order. Always at least two. */
    val waypoints: List<WaypointField> = listOf(WaypointField(0), WaypointField(1)),
    /** The field currently showing autocomplete suggestions, if any. */
    val activeWaypointId: Long? = null,
    /** Geocoding suggestions for [activeWaypointId]'s in-progress query. */
    val results: List<Place> = emptyList(),
    val searching: Boolean = false,
    val computing: Boolean = false,
    /** When non-null, the next map tap resolves to this waypoint. */
    val pickingForWaypointId: Long? = null,
    /** A point picked on the map that has not been applied yet. */
    val pendingMapPoint: GeoPoint? = null,
    val route: PlannedRoute? = null,
    val messageRes: Int? = null,
    /** Optional technical detail appended under [messageRes]. */
    val errorDetail: String? = null,
) {
    /** Waypoints that resolved to a place, in travel order. */
    val resolvedPoints: List<Place> get() = waypoints.mapNotNull { it.place }

    /** True when enough points are resolved and nothing is already in flight. */
    val canCompute: Boolean get() = resolvedPoints.size >= 2 && !computing

    /** True when a waypoint may be removed without going below the minimum. */
    val canRemoveWaypoints: Boolean get() = waypoints.size > 2

    /** True while a map tap is waiting to resolve into a specific waypoint. */
    val isPickingOnMap: Boolean get() = pickingForWaypointId != null

    /** True when a map tap is still meaningful — see [PlanMode.LOADED]. */
    val acceptsMapPoints: Boolean get() = mode != PlanMode.LOADED
}

/** User-facing string for this failure, resolved by the UI layer. */
fun OrsException.Kind.toMessageRes(): Int = when (this) {
    // Exhaustive over every kind with no else branch, so adding a new OrsException kind fails
    // compilation here until it is given its own message. The result is a string resource id; the
    // UI layer turns it into text, keeping this mapping free of any Context.
    OrsException.Kind.MISSING_API_KEY -> R.string.error_missing_api_key
    OrsException.Kind.INVALID_API_KEY -> R.string.error_invalid_api_key
    OrsException.Kind.QUOTA_EXCEEDED -> R.string.error_quota
    OrsException.Kind.NO_ROUTE_FOUND -> R.string.error_no_route
    OrsException.Kind.NETWORK -> R.string.error_network
    OrsException.Kind.SERVER -> R.string.error_server
    OrsException.Kind.MALFORMED_RESPONSE -> R.string.error_malformed
}

/** User-facing string for this failure, resolved by the UI layer. */
fun GpxException.Kind.toMessageRes(): Int = when (this) {
    // Same exhaustive rule as the routing errors: a new GpxException kind needs its own message
    // before this compiles.
    GpxException.Kind.UNREADABLE -> R.string.error_gpx_unreadable
    GpxException.Kind.MALFORMED -> R.string.error_gpx_malformed
    GpxException.Kind.EMPTY -> R.string.error_gpx_empty
}

/** Label for a map view mode. */
fun MapViewMode.labelRes(): Int = when (this) {
    MapViewMode.FLAT -> R.string.map_view_flat
    MapViewMode.TILTED -> R.string.map_view_tilted
}

/** User-facing name of a routing profile. */
fun RouteProfile.labelRes(): Int = when (this) {
    RouteProfile.ROAD -> R.string.profile_road
    RouteProfile.MOUNTAIN -> R.string.profile_mountain
    RouteProfile.GRAVEL -> R.string.profile_gravel
    RouteProfile.HIKING -> R.string.profile_hiking
}
