/*
 * Keeps the app's user settings in a Preferences DataStore and exposes them as a single Settings
 * value. Reads go through toSettings, which maps each stored key to a field and gives a default
 * for any key that is absent. Writes go through update, which rebuilds Settings from the current
 * preferences, applies the caller's transform and writes every field back with writeSettings.
 * Enums are stored as their constant names and decoded by readEnum. All access shares one
 * DataStore instance, declared at the bottom, and looks values up by the names in Keys.
 */
package com.norlelin.camino.data.settings

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.norlelin.camino.domain.model.HistoryRetention
import com.norlelin.camino.domain.model.MapViewMode
import com.norlelin.camino.domain.model.RouteProfile
import com.norlelin.camino.domain.model.ScreenWakeDuration
import com.norlelin.camino.domain.model.Settings
import com.norlelin.camino.domain.model.ThemeMode
import com.norlelin.camino.domain.model.TrackingPrecision
import com.norlelin.camino.domain.model.VoiceMode
import com.norlelin.camino.domain.model.WakeDistance

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Holds no cached state of its own, so every read and write goes to the shared DataStore. Several
 * instances built from the same Context therefore see the same data.
 */
class SettingsRepository(private val context: Context) {

    /** Settings stream — every key read here has a default; malformed enum values fall back safely. */
    val settings: Flow<Settings> = context.settingsDataStore.data.map { prefs ->
        prefs.toSettings()
    }

    /** Atomically read-modify-write through [transform]. */
    suspend fun update(transform: (Settings) -> Settings) {
        // The transform receives the Settings decoded from the preferences inside this edit, not a
        // value the caller collected earlier. Concurrent updates therefore each see the previous
        // one's result instead of overwriting it.
        context.settingsDataStore.edit { prefs ->
            prefs.writeSettings(transform(prefs.toSettings()))
        }
    }

    /**
     * A key missing from the store yields the default written here; for example, a fresh install
     * gets autoPauseAfterSeconds 120 and an empty serverUrl. Changing a default here only affects
     * users who have never saved settings, because writeSettings stores every key on the first
     * update.
     */
    private fun Preferences.toSettings(): Settings = Settings(
        themeMode = readEnum(Keys.THEME, ThemeMode.SYSTEM),
        navigationTextScale = this[Keys.TEXT_SCALE] ?: 1f,
        mapViewMode = readEnum(Keys.MAP_VIEW_MODE, MapViewMode.FLAT),
        wakeDistance = readEnum(Keys.WAKE_DISTANCE, WakeDistance.NEAR),
        screenWakeDuration = readEnum(Keys.WAKE_DURATION, ScreenWakeDuration.SHORT),
        swapNavigationBars = this[Keys.SWAP_BARS] ?: false,
        voiceMode = readEnum(Keys.VOICE_MODE, VoiceMode.VOICE),
        vibrateOnManeuver = this[Keys.VIBRATE] ?: true,
        voiceLanguageTag = this[Keys.VOICE_LANGUAGE] ?: "fr-FR",
        defaultProfile = readEnum(Keys.DEFAULT_PROFILE, RouteProfile.DEFAULT),
        showBatteryLevel = this[Keys.SHOW_BATTERY] ?: true,
        showSlopeColors = this[Keys.SHOW_SLOPE_COLORS] ?: true,
        autoStartRecording = this[Keys.AUTO_RECORD] ?: true,
        autoPauseEnabled = this[Keys.AUTO_PAUSE] ?: true,
        autoPauseAfterSeconds = this[Keys.AUTO_PAUSE_DELAY] ?: 120,
        navigationBrightness = this[Keys.BRIGHTNESS] ?: -1f,
        batterySaverEnabled = this[Keys.BATTERY_SAVER] ?: false,
        keepScreenAlwaysOn = this[Keys.ALWAYS_ON] ?: false,
        serverUrl = this[Keys.SERVER_URL] ?: "",
        serverToken = this[Keys.SERVER_TOKEN] ?: "",
        serverAccountName = this[Keys.SERVER_ACCOUNT] ?: "",
        autoSyncRides = this[Keys.AUTO_SYNC] ?: true,
        trackingPrecision = readEnum(Keys.TRACKING_PRECISION, TrackingPrecision.BALANCED),
        historyRetention = readEnum(Keys.RETENTION, HistoryRetention.FOREVER),
        autoExportGpx = this[Keys.AUTO_EXPORT] ?: false,
    )

    /**
     * Writes all fields, not just the changed ones. A new Settings field needs a Keys entry, a
     * line in toSettings and a line here, or it will read back as its default after every restart.
     */
    private fun MutablePreferences.writeSettings(s: Settings) {
        // Enums are stored by name, so renaming a constant makes previously stored values decode
        // to the default in readEnum.
        this[Keys.THEME] = s.themeMode.name
        this[Keys.TEXT_SCALE] = s.navigationTextScale
        this[Keys.MAP_VIEW_MODE] = s.mapViewMode.name
        this[Keys.WAKE_DISTANCE] = s.wakeDistance.name
        this[Keys.WAKE_DURATION] = s.screenWakeDuration.name
        this[Keys.SWAP_BARS] = s.swapNavigationBars
        this[Keys.VOICE_MODE] = s.voiceMode.name
        this[Keys.VIBRATE] = s.vibrateOnManeuver
        this[Keys.VOICE_LANGUAGE] = s.voiceLanguageTag
        this[Keys.DEFAULT_PROFILE] = s.defaultProfile.name
        this[Keys.SHOW_BATTERY] = s.showBatteryLevel
        this[Keys.SHOW_SLOPE_COLORS] = s.showSlopeColors
        this[Keys.AUTO_RECORD] = s.autoStartRecording
        this[Keys.AUTO_PAUSE] = s.autoPauseEnabled
        this[Keys.AUTO_PAUSE_DELAY] = s.autoPauseAfterSeconds
        this[Keys.BRIGHTNESS] = s.navigationBrightness
        this[Keys.BATTERY_SAVER] = s.batterySaverEnabled
        this[Keys.ALWAYS_ON] = s.keepScreenAlwaysOn
        this[Keys.SERVER_URL] = s.serverUrl
        this[Keys.SERVER_TOKEN] = s.serverToken
        this[Keys.SERVER_ACCOUNT] = s.serverAccountName
        this[Keys.AUTO_SYNC] = s.autoSyncRides
        this[Keys.TRACKING_PRECISION] = s.trackingPrecision.name
        this[Keys.RETENTION] = s.historyRetention.name
        this[Keys.AUTO_EXPORT] = s.autoExportGpx
    }

    /** Read a String-stored enum, falling back when the value is absent or no longer a known name. */
    private inline fun <reified T : Enum<T>> Preferences.readEnum(
        key: Preferences.Key<String>,
        default: T,
    ): T {
        // An absent key returns the default before any enum lookup is done.
        val name = this[key] ?: return default
        // Matching is exact and case sensitive. With MapViewMode, a stored "FLAT" returns
        // MapViewMode.FLAT, while any string that no longer matches a constant name returns the
        // default.
        return enumValues<T>().firstOrNull { it.name == name } ?: default
    }

    /**
     * These strings are the identifiers in the stored file. Renaming one orphans the value saved
     * under the old name, and a key's value type must not change from the type already stored
     * under that name.
     */
    private object Keys {
        val THEME = stringPreferencesKey("theme_mode")
        val TEXT_SCALE = floatPreferencesKey("navigation_text_scale")
        val MAP_VIEW_MODE = stringPreferencesKey("map_view_mode")
        val WAKE_DISTANCE = stringPreferencesKey("wake_distance")
        val WAKE_DURATION = stringPreferencesKey("wake_duration")
        val SWAP_BARS = booleanPreferencesKey("swap_navigation_bars")
        val VOICE_MODE = stringPreferencesKey("voice_mode")
        val VIBRATE = booleanPreferencesKey("vibrate_on_maneuver")
        val VOICE_LANGUAGE = stringPreferencesKey("voice_language")
        val DEFAULT_PROFILE = stringPreferencesKey("default_profile")
        val SHOW_BATTERY = booleanPreferencesKey("show_battery")
        val SHOW_SLOPE_COLORS = booleanPreferencesKey("show_slope_colors")
        val SERVER_URL = stringPreferencesKey("server_url")
        val SERVER_TOKEN = stringPreferencesKey("server_token")
        val SERVER_ACCOUNT = stringPreferencesKey("server_account")
        val AUTO_SYNC = booleanPreferencesKey("auto_sync_rides")
        val AUTO_RECORD = booleanPreferencesKey("auto_start_recording")
        val AUTO_PAUSE = booleanPreferencesKey("auto_pause")
        val AUTO_PAUSE_DELAY = intPreferencesKey("auto_pause_delay")
        val BRIGHTNESS = floatPreferencesKey("navigation_brightness")
        val BATTERY_SAVER = booleanPreferencesKey("battery_saver")
        val ALWAYS_ON = booleanPreferencesKey("keep_screen_always_on")
        val TRACKING_PRECISION = stringPreferencesKey("tracking_precision")
        val RETENTION = stringPreferencesKey("history_retention")
        val AUTO_EXPORT = booleanPreferencesKey("auto_export_gpx")
    }
}

/**
 * The delegate creates one DataStore per process for the given file name, and keeping it top-level
 * and private makes every SettingsRepository use that same instance. Changing the name starts from
 * an empty store in which every setting takes its default.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "camino_settings")
