/*
 * Adapts PlanViewModel.onProfileSelected into a plain RouteProfile callback that forwards each
 * selected profile to one view model.
 */
package com.norlelin.camino.ui

import com.norlelin.camino.domain.model.RouteProfile
import com.norlelin.camino.ui.plan.PlanViewModel

internal class ProfileSelectedReference(
    private val receiver: PlanViewModel
) : Function1<RouteProfile, Unit> {
    override fun invoke(profile: RouteProfile) {
        receiver.onProfileSelected(profile)
    }
}
