/*
 * Exposes the view model's onRadiusChanged as a bound callback taking an Int.
 */
package com.norlelin.camino.ui

import com.norlelin.camino.ui.offline.OfflineMapsViewModel

internal fun offlineRadiusChanged(viewModel: OfflineMapsViewModel): (Int) -> Unit =
    viewModel::onRadiusChanged
