/*
 * Adapts NavigationController.pauseRecording into a no-argument function bound to the receiver
 * given at construction.
 */
package com.norlelin.camino.ui

import com.norlelin.camino.navigation.NavigationController

internal class PauseRecordingReference(
    private val receiver: NavigationController
) : Function0<Unit> {
    override fun invoke() {
        receiver.pauseRecording()
    }
}
