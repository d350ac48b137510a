/*
 * Stops recording, calls afterRideSaved only on a non-null stopRecording result, then stops
 * navigation even when that result is null.
 */
package com.norlelin.camino.ui

import android.content.Context
import com.norlelin.camino.data.RideRepository
import com.norlelin.camino.navigation.NavigationController

internal suspend fun stopRecordingAndNavigate(context: Context) {
    NavigationController.stopRecording(RideRepository(context))?.let { afterRideSaved(context) }
    NavigationController.stopNavigation(context)
}
