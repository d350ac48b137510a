/*
 * Adapts PlanViewModel.onQueryChanged into a two-argument function that passes the waypoint id and
 * query text through in that order.
 */
package com.norlelin.camino.ui

import com.norlelin.camino.ui.plan.PlanViewModel

internal class QueryChangedReference(
    private val receiver: PlanViewModel
) : Function2<Long, String, Unit> {
    override fun invoke(waypointId: Long, query: String) {
        receiver.onQueryChanged(waypointId, query)
    }
}
