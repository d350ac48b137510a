/*
 * Checks that settings persist: a fresh repository emits the default Settings, and an update
 * applied through a copy lambda is read back by a second repository instance built on the same
 * context. It also checks that the derived flags follow the stored fields. The singletons are
 * reset before each test, so values stored by an earlier test do not leak in.
 */
package com.norlelin.camino.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norlelin.camino.appContext
import com.norlelin.camino.data.settings.SettingsRepository
import com.norlelin.camino.domain.model.HistoryRetention
import com.norlelin.camino.domain.model.RouteProfile
import com.norlelin.camino.domain.model.Settings
import com.norlelin.camino.domain.model.VoiceMode
import com.norlelin.camino.resetAppSingletons
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsRepositoryTest {
    @Before
    fun setUp() = resetAppSingletons()

    @Test
    fun startsFromDefaultsAndKeepsEveryUpdate() = runBlocking {
        val repository = SettingsRepository(appContext())
        assertEquals(Settings(), repository.settings.first())

        repository.update {
            it.copy(
                voiceMode = VoiceMode.VIBRATION_ONLY, vibrateOnManeuver = false, defaultProfile = RouteProfile.HIKING,
                autoPauseAfterSeconds = 45, navigationBrightness = 0.4f, historyRetention = HistoryRetention.ONE_YEAR,
                serverUrl = "https://camino.example", serverToken = "t",
            )
        }
        // A new instance is built here, so the values are read through whatever the two instances
        // share, not through the first object's own state.
        val stored = SettingsRepository(appContext()).settings.first()
        assertEquals(RouteProfile.HIKING, stored.defaultProfile)
        assertEquals(45, stored.autoPauseAfterSeconds)
        assertEquals(HistoryRetention.ONE_YEAR, stored.historyRetention)
        // With VIBRATION_ONLY, instructions are not spoken. vibratesOnManeuver is still expected
        // to be true even though vibrateOnManeuver was set to false.
        assertFalse(stored.speaksInstructions)
        assertTrue(stored.vibratesOnManeuver)
        assertTrue(stored.isServerLinked)
        // A token holding only a space is expected to count as unlinked, even though a server URL
        // is set.
        assertFalse(stored.copy(serverToken = " ").isServerLinked)
    }
}
