/*
 * Immutable snapshot of the update screen's state, whose defaults mean an idle screen with no
 * version found, no message and no fallback link.
 */
package com.norlelin.camino.ui.update

import com.norlelin.camino.data.update.AvailableVersion

data class UpdateUiState(
    val available: AvailableVersion? = null,
    val isChecking: Boolean = false,
    val isDownloading: Boolean = false,
    val needsPermission: Boolean = false,
    val fallbackUrl: String? = null,
    val messageRes: Int? = null,
)
