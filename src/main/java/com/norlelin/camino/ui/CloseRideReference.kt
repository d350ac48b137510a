/*
 * Adapts HistoryViewModel.closeRide into a no-argument function bound to one view model.
 */
package com.norlelin.camino.ui

import com.norlelin.camino.ui.history.HistoryViewModel

internal class CloseRideReference(
    private val receiver: HistoryViewModel
) : Function0<Unit> {
    override fun invoke() {
        receiver.closeRide()
    }
}
