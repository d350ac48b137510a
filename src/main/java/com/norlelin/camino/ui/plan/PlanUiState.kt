package com.norlelin.camino.ui.plan

import com.norlelin.camino.domain.model.GeoPoint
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
