@file:JvmName("PlanUiStateKt")

package com.norlelin.camino.ui.plan

import com.norlelin.camino.R
import com.norlelin.camino.data.gpx.GpxException
import com.norlelin.camino.data.remote.OrsException
import com.norlelin.camino.domain.model.MapViewMode
import com.norlelin.camino.domain.model.RouteProfile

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
