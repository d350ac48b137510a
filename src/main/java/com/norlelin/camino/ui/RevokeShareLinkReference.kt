/*
 * Adapts HistoryViewModel.revokeShareLink into a no-argument function bound to one view model
 * instance.
 */
package com.norlelin.camino.ui

import com.norlelin.camino.ui.history.HistoryViewModel

internal class RevokeShareLinkReference(
    private val receiver: HistoryViewModel
) : Function0<Unit> {
    override fun invoke() {
        receiver.revokeShareLink()
    }
}
