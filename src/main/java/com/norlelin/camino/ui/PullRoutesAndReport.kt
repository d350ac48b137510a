/*
 * Pulls remote routes into the saved-route repository through a new SyncRepository, then writes a
 * readable outcome string into Compose state; it only ever sets the pulling flag to false.
 */
package com.norlelin.camino.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.norlelin.camino.R
import com.norlelin.camino.data.SavedRouteRepository
import com.norlelin.camino.data.sync.SyncException
import com.norlelin.camino.data.sync.SyncRepository
import com.norlelin.camino.ui.sync.toMessageRes

// Clears the pulling flag whatever happens; sync failures become a message, other errors propagate.
internal suspend fun pullRoutesAndReport(
    context: Context,
    savedRouteRepository: SavedRouteRepository,
    isPullingRoutes: MutableState<Boolean>,
    pullRoutesMessage: MutableState<String?>,
) {
    val message =
        try {
            val imported = SyncRepository(context).pullRemoteRoutes(savedRouteRepository)
            // A count of zero gets its own string; any other count, such as 3, is formatted into
            // the pulled string.
            if (imported == 0) {
                context.getString(R.string.saved_routes_pull_none)
            } else {
                context.getString(R.string.saved_routes_pulled, imported)
            }
        } catch (error: SyncException) {
            context.getString(error.kind.toMessageRes())
        } finally {
            isPullingRoutes.value = false
        }
    // Runs after the finally block, so the flag is already false; a non-sync error skips this
    // write entirely.
    pullRoutesMessage.value = message
}
