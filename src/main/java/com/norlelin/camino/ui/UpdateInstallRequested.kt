/*
 * Wraps onInstallRequested of the given update view model as a no-argument callback.
 */
package com.norlelin.camino.ui

import com.norlelin.camino.ui.update.UpdateViewModel

internal fun updateInstallRequested(viewModel: UpdateViewModel): () -> Unit =
    viewModel::onInstallRequested
