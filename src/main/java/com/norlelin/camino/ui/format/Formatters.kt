package com.norlelin.camino.ui.format

import java.util.Locale
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/** Locale fixe pour stabiliser l'affichage, quelle que soit la locale de l'appareil. */
private val DISPLAY_LOCALE: Locale = Locale.FRANCE

/** Distance en français : « 340 m » sous le kilomètre, « 12,4 km » sous 10 km, puis « 25 km ». */
fun formatDistance(meters: Double): String =
    when {
        // Checked first: every comparison with NaN is false, so NaN would fall to the last branch,
        // where roundToInt throws.
        meters.isNaN() -> "—"
        meters < 1_000.0 -> "${meters.roundToInt()} m"
        // Near the limit this shows 9 999 m as "10,0 km", not "10 km".
        meters < 10_000.0 -> String.format(DISPLAY_LOCALE, "%.1f km", meters / 1_000.0)
        else -> "${(meters / 1_000.0).roundToInt()} km"
    }

/** Durée : « 5 min » sous l'heure, « 1 h 30 » au-delà (minutes zéro-paddées). */
fun formatDuration(seconds: Double): String {
    if (seconds.isNaN() || seconds < 0) return "—"
    // Rounds to whole minutes before splitting, so 5 370 s gives 90 min, shown as "1 h 30", and 3
    // 590 s gives "1 h 00".
    val totalMinutes = (seconds / 60.0).roundToLong()
    val hours = totalMinutes / 60
    val minutes = totalMinutes % 60
    return if (hours > 0) {
        String.format(DISPLAY_LOCALE, "%d h %02d", hours, minutes)
    } else {
        "$minutes min"
    }
}

/** Même format pour une durée en secondes entières. */
fun formatDuration(seconds: Long): String = formatDuration(seconds.toDouble())

/** Dénivelé : « 120 m », « 0 m » à zéro (route plate). */
fun formatElevation(meters: Double): String = if (meters.isNaN()) "—" else "${meters.roundToInt()} m"

/** Vitesse (m/s → km/h) : « 4,2 km/h ». */
fun formatSpeed(metersPerSecond: Double): String =
    if (metersPerSecond.isNaN()) {
        "—"
    } else {
        // For example, 1.17 m/s × 3.6 = 4.212, shown as "4,2 km/h".
        String.format(DISPLAY_LOCALE, "%.1f km/h", metersPerSecond * 3.6)
    }
