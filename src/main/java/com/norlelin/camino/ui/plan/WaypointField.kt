package com.norlelin.camino.ui.plan

import com.norlelin.camino.domain.model.Place

/** One entry in the ordered waypoint list. Pure UI state, kept free of Compose types. */
data class WaypointField(
    /** Stable identity of the field. */
    val id: Long,
    /** Free-text query while typing; becomes a readable label once a place is resolved. */
    val query: String = "",
    /** Non-null once a place is resolved for this field. */
    val place: Place? = null,
) {
    /**
     * Derived from place alone, so a field with typed query text but no place still counts as
     * unresolved and is skipped by resolvedPoints.
     */
    val isResolved: Boolean get() = place != null
}
