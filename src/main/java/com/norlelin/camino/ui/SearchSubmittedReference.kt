/*
 * Adapts PlanViewModel.onSearchSubmitted into a one-argument function that forwards the submitted
 * waypoint id.
 */
package com.norlelin.camino.ui

import com.norlelin.camino.ui.plan.PlanViewModel

internal class SearchSubmittedReference(
    private val receiver: PlanViewModel
) : Function1<Long, Unit> {
    override fun invoke(waypointId: Long) {
        receiver.onSearchSubmitted(waypointId)
    }
}
