/*
 * Adapts HistoryViewModel.openRide into a one-argument function that forwards the given ride id
 * unchanged.
 */
package com.norlelin.camino.ui

import com.norlelin.camino.ui.history.HistoryViewModel

internal class OpenRideReference(
    private val receiver: HistoryViewModel
) : Function1<Long, Unit> {
    override fun invoke(rideId: Long) {
        receiver.openRide(rideId)
    }
}
