/*
 * Exposes the view model's delete as a bound callback taking a Long.
 */
package com.norlelin.camino.ui

import com.norlelin.camino.ui.offline.OfflineMapsViewModel

internal fun offlineDelete(viewModel: OfflineMapsViewModel): (Long) -> Unit = viewModel::delete
