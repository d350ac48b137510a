/*
 * Exposes onWaypointRemoved of the given view model as a callback taking a Long.
 */
package com.norlelin.camino.ui

import com.norlelin.camino.ui.plan.PlanViewModel

internal fun planWaypointRemoved(viewModel: PlanViewModel): (Long) -> Unit =
    viewModel::onWaypointRemoved
