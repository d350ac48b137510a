/*
 * Stops recording into a RideRepository built from the context, calling afterRideSaved only when
 * stopRecording returns a non-null result.
 */
package com.norlelin.camino.ui

import android.content.Context
import com.norlelin.camino.data.RideRepository
import com.norlelin.camino.navigation.NavigationController

internal suspend fun stopRecordingAndSave(context: Context) {
    NavigationController.stopRecording(RideRepository(context))?.let { afterRideSaved(context) }
}
