/*
 * Starts recording from one settings snapshot: first() suspends until the settings flow emits,
 * then stops collecting.
 */
package com.norlelin.camino.ui

import com.norlelin.camino.data.settings.SettingsRepository
import com.norlelin.camino.navigation.NavigationController
import kotlinx.coroutines.flow.first

internal suspend fun startRecordingFromSettings(settingsRepository: SettingsRepository) {
    NavigationController.startRecording(settingsRepository.settings.first())
}
