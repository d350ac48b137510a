package com.norlelin.camino.domain.model

/**
 * User preferences, kept in one immutable type.
 */
data class Settings(
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    /** Text-size multiplier for the navigation overlay and the map HUDs; `1f` is the default size. */
    val navigationTextScale: Float = 1f,
    val mapViewMode: MapViewMode = MapViewMode.FLAT,
    val wakeDistance: WakeDistance = WakeDistance.NEAR,
    val screenWakeDuration: ScreenWakeDuration = ScreenWakeDuration.SHORT,
    // --- Navigation -----------------------------------------------------------
    val swapNavigationBars: Boolean = false,
    val voiceMode: VoiceMode = VoiceMode.VOICE,
    /** Buzz the phone at a turn. Independent of [voiceMode], but treated as on while [voiceMode] is [VoiceMode.VIBRATION_ONLY] (see [vibratesOnManeuver]). */
    val vibrateOnManeuver: Boolean = true,
    val voiceLanguageTag: String = "fr-FR",
    // --- Route & profile ------------------------------------------------------
    /** The profile a fresh trip starts with. */
    val defaultProfile: RouteProfile = RouteProfile.DEFAULT,
    val showBatteryLevel: Boolean = true,
    val showSlopeColors: Boolean = true,
    // --- Battery & screen -----------------------------------------------------
    val autoStartRecording: Boolean = true,
    val autoPauseEnabled: Boolean = true,
    /** Seconds before auto-pause applies. */
    val autoPauseAfterSeconds: Int = 120,
    /** Window brightness during navigation: `-1f` follows the system, anything else is a fixed level. */
    val navigationBrightness: Float = -1f,
    val batterySaverEnabled: Boolean = false,
    val keepScreenAlwaysOn: Boolean = false,
    // --- Server ---------------------------------------------------------------
    /** Server URL and bearer token. Blank strings mean "not linked". */
    val serverUrl: String = "",
    val serverToken: String = "",
    /** Display name of the linked account. */
    val serverAccountName: String = "",
    val autoSyncRides: Boolean = true,
    // --- Privacy & data -------------------------------------------------------
    val trackingPrecision: TrackingPrecision = TrackingPrecision.BALANCED,
    val historyRetention: HistoryRetention = HistoryRetention.FOREVER,
    val autoExportGpx: Boolean = false,
) {
    /**
     * Linked only when both the URL and the token are non-blank; a URL alone, or whitespace-only
     * strings, count as not linked. Clearing either field is therefore enough to unlink, and
     * serverAccountName plays no part in the check.
     */
    val isServerLinked: Boolean get() = serverUrl.isNotBlank() && serverToken.isNotBlank()

    /** Whether instructions should be spoken. */
    val speaksInstructions: Boolean get() = voiceMode == VoiceMode.VOICE

    /** The haptic tick at a turn fires if asked for directly or if it is the only channel left. */
    val vibratesOnManeuver: Boolean get() = vibrateOnManeuver || voiceMode == VoiceMode.VIBRATION_ONLY
}
