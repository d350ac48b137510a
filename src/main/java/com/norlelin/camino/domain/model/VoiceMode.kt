package com.norlelin.camino.domain.model

/**
 * How the app alerts the user while on the move: by voice, by vibration only, or not at all.
 */
enum class VoiceMode { VOICE, VIBRATION_ONLY, SILENT }
