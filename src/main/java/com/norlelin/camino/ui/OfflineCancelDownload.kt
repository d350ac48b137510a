/*
 * Wraps the view model's cancelDownload as a bound no-argument callback.
 */
package com.norlelin.camino.ui

import com.norlelin.camino.ui.offline.OfflineMapsViewModel

internal fun offlineCancelDownload(viewModel: OfflineMapsViewModel): () -> Unit =
    viewModel::cancelDownload
