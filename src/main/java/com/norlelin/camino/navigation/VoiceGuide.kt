/*
 * Speaks navigation instructions through Android text-to-speech and gives short vibration pulses
 * ahead of maneuvers. start builds the speech engine once, and its asynchronous init callback
 * applies the language, tags output as navigation-guidance speech and only then marks the guide
 * ready, so speak calls made earlier are dropped. setLanguage records the tag and reapplies it to
 * a live engine. stop shuts the engine down and clears readiness, so a later start builds a fresh
 * one. Vibration uses the system vibrator and does not depend on the speech engine.
 */
package com.norlelin.camino.navigation

import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale

/** Annonces vocales et vibrations de guidage. */
class VoiceGuide(context: Context) {

    private val appContext = context.applicationContext

    /**
     * From API 31 the default vibrator comes from VibratorManager, and older versions ask for
     * Vibrator directly. It is null when the service is absent.
     */
    private val vibrator: Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            appContext.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            appContext.getSystemService(Vibrator::class.java)
        }

    private var engine: TextToSpeech? = null
    private var isReady = false
    /**
     * Latest requested tag. The init callback reads it, so a setLanguage call made before
     * initialization finishes still takes effect.
     */
    private var languageTag: String? = null

    /** @param languageTag langue cible ("fr", "en", …), au format BCP-47. */
    fun start(languageTag: String) {
        // Calling start again on a live engine only switches language instead of creating a second
        // engine.
        if (engine != null) {
            setLanguage(languageTag)
            return
        }
        this.languageTag = languageTag
        engine = TextToSpeech(appContext) { status ->
            if (status != TextToSpeech.SUCCESS) return@TextToSpeech
            engine?.let { tts ->
                applyLanguage(tts, this.languageTag ?: languageTag)
                tts.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                // Set last, so speak stays silent until the language and audio attributes are in
                // place.
                isReady = true
            }
        }
    }

    /** Change la langue d'annonce en cours de navigation. */
    fun setLanguage(languageTag: String) {
        // Repeating the current tag does nothing.
        if (languageTag == this.languageTag) return
        this.languageTag = languageTag
        engine?.let { applyLanguage(it, languageTag) }
    }

    private fun applyLanguage(tts: TextToSpeech, languageTag: String) {
        val result = tts.setLanguage(Locale.forLanguageTag(languageTag))
        // An unusable voice falls back to the device locale rather than leaving the engine without
        // a language.
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            Log.w(TAG, "Voix $languageTag indisponible, repli sur la langue du système")
            tts.setLanguage(Locale.getDefault())
        }
    }

    /** Prononce une indication; l'annonce précédente est coupée net. */
    fun speak(text: String) {
        if (!isReady || text.isBlank()) return
        // QUEUE_FLUSH interrupts any announcement in progress. The utterance id is the text's
        // hash, so identical texts share an id.
        engine?.speak(text, TextToSpeech.QUEUE_FLUSH, null, text.hashCode().toString())
    }

    /** Brève impulsion à l'approche d'une manœuvre. */
    fun vibrate() {
        val vibrator = this.vibrator ?: return
        if (!vibrator.hasVibrator()) return
        try {
            // The pattern waits 0 ms, vibrates 180 ms, pauses 120 ms, then vibrates 180 ms. A
            // repeat index of -1 plays it once.
            vibrator.vibrate(VibrationEffect.createWaveform(MANEUVER_PATTERN, NO_REPEAT))
        } catch (error: SecurityException) {
            // Permission VIBRATE manquante : on reste simplement muet
            Log.w(TAG, "Vibration refusée par le système", error)
        }
    }

    /**
     * Clearing engine lets start initialize a new one afterwards.
     */
    fun stop() {
        engine?.stop()
        engine?.shutdown()
        engine = null
        isReady = false
    }

    private companion object {
        const val TAG = "VoiceGuide"
        const val NO_REPEAT = -1

        /** bref · pause · bref */
        val MANEUVER_PATTERN = longArrayOf(0, 180, 120, 180)
    }
}
