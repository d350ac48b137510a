package com.norlelin.camino.ui

import android.content.Context
import com.norlelin.camino.data.settings.SettingsRepository
import com.norlelin.camino.data.sync.SyncRepository
import kotlinx.coroutines.flow.first

/**
 * What follows a ride just saved by [com.norlelin.camino.navigation.NavigationController.stopRecording]:
 * the rides are sent to the linked server when autoSyncRides is on. A failed sync leaves them pending.
 */
internal suspend fun afterRideSaved(context: Context) {
    val settings = SettingsRepository(context).settings.first()
    if (settings.autoSyncRides && settings.isServerLinked) {
        runCatching { SyncRepository(context).syncPendingRides() }
    }
}
