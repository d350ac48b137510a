/*
 * Exposes onPlaceSelected as a bound callback taking a Long and the chosen Place.
 */
package com.norlelin.camino.ui

import com.norlelin.camino.domain.model.Place
import com.norlelin.camino.ui.plan.PlanViewModel

internal fun planPlaceSelected(viewModel: PlanViewModel): (Long, Place) -> Unit =
    viewModel::onPlaceSelected
