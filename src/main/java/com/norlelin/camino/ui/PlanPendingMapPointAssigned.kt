/*
 * Exposes onPendingMapPointAssigned of the given view model as a callback receiving a
 * MapPointRole.
 */
package com.norlelin.camino.ui

import com.norlelin.camino.ui.plan.MapPointRole
import com.norlelin.camino.ui.plan.PlanViewModel

internal fun planPendingMapPointAssigned(viewModel: PlanViewModel): (MapPointRole) -> Unit =
    viewModel::onPendingMapPointAssigned
