/*
 * Exposes the view model's download as a bound callback taking a String and GeoPoint.
 */
package com.norlelin.camino.ui

import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.ui.offline.OfflineMapsViewModel

internal fun offlineDownload(viewModel: OfflineMapsViewModel): (String, GeoPoint) -> Unit =
    viewModel::download
