package com.norlelin.camino.ui

import android.content.Context
import com.norlelin.camino.data.gpx.GpxWriter
import com.norlelin.camino.data.settings.SettingsRepository
import com.norlelin.camino.data.share.FileSharer
import com.norlelin.camino.data.sync.SyncRepository
import com.norlelin.camino.navigation.NavigationController
import kotlinx.coroutines.flow.first

/**
 * What follows a ride just saved by [NavigationController.stopRecording]: its GPX goes to the share
 * sheet when autoExportGpx is on, as the history's GPX share does, and the rides are sent to the
 * linked server when autoSyncRides is on. A failed sync leaves them pending.
 */
internal suspend fun afterRideSaved(context: Context) {
    val settings = SettingsRepository(context).settings.first()
    val saved = NavigationController.lastSavedRide
    if (settings.autoExportGpx && saved != null) {
        FileSharer(context).shareText(
            fileName = saved.name.replace(Regex("[^\\p{L}\\p{N}]+"), "-").trim('-').ifBlank { "sortie" } + ".gpx",
            content = GpxWriter.write(saved.name, saved.points),
            mimeType = "application/gpx+xml",
            chooserTitle = "Partager la sortie",
        )
    }
    if (settings.autoSyncRides && settings.isServerLinked) {
        runCatching { SyncRepository(context).syncPendingRides() }
    }
}
