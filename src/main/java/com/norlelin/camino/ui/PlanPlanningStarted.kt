/*
 * Wraps onPlanningStarted of the given view model as a no-argument callback.
 */
package com.norlelin.camino.ui

import com.norlelin.camino.ui.plan.PlanViewModel

internal fun planPlanningStarted(viewModel: PlanViewModel): () -> Unit =
    viewModel::onPlanningStarted
