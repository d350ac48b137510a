package com.norlelin.camino.domain.navigation

import com.norlelin.camino.domain.model.ManeuverType
import com.norlelin.camino.domain.model.RouteStep
import java.util.Locale
import kotlin.math.roundToInt

class ManeuverAnnouncer {

    private var lastAnnouncedStep: Int? = null
    private var lastAnnouncedTier: Tier? = null
    private var arrivalAnnounced = false
    private var lastOffRouteAtMillis: Long? = null
    private var lastWrongWayAtMillis: Long? = null
    /** Moment de la dernière annonce de manœuvre, pour garder un écart entre deux. */
    private var lastSpokenAtMillis: Long? = null

    fun reset() {
        lastAnnouncedStep = null
        lastAnnouncedTier = null
        arrivalAnnounced = false
        lastOffRouteAtMillis = null
        lastWrongWayAtMillis = null
        lastSpokenAtMillis = null
    }

    /**
     * The checks run in priority order: arrival, then off route, then wrong way, then the maneuver
     * tiers. Only the first that applies can speak.
     */
    fun onProgress(progress: NavigationProgress, nowMillis: Long = System.currentTimeMillis()): Announcement? {
        if (progress.hasArrived) {
            if (arrivalAnnounced) return null
            arrivalAnnounced = true
            return Announcement("Vous êtes arrivé à destination", isImminent = true)
        }
        if (progress.isOffRoute) {
            lastWrongWayAtMillis = null
            // The alert repeats every 30 s while it lasts. Leaving off route clears its timer, so
            // a later departure is announced at once.
            return repeatable(lastOffRouteAtMillis, nowMillis)?.also { lastOffRouteAtMillis = it }
                ?.let { Announcement("Vous avez quitté l'itinéraire", isImminent = true) }
        }
        lastOffRouteAtMillis = null
        if (progress.isWrongWay) {
            return repeatable(lastWrongWayAtMillis, nowMillis)?.also { lastWrongWayAtMillis = it }
                ?.let { Announcement("Mauvais sens, faites demi-tour", isImminent = true) }
        }
        lastWrongWayAtMillis = null

        val next = progress.nextStep ?: return null
        // Le départ n'appelle pas d'annonce de distance.
        if (next.maneuver == ManeuverType.DEPART) return null

        val tier = tierFor(progress.distanceToNextManeuverMeters) ?: return null
        // Steps are identified by firstPointIndex. A new index resets the tier, so the next
        // maneuver starts again from its farthest tier.
        val isNewStep = lastAnnouncedStep == null || next.firstPointIndex != lastAnnouncedStep
        if (isNewStep) {
            lastAnnouncedStep = next.firstPointIndex
            lastAnnouncedTier = null
        }
        // N'annoncer un palier que s'il progresse : jamais deux fois le même,
        // et jamais en remontant après un palier plus proche.
        if (lastAnnouncedTier != null && tier.ordinal <= lastAnnouncedTier!!.ordinal) return null
        val imminent = tier == Tier.NOW
        // Une nouvelle manœuvre non imminente (aucun palier encore dit) attend
        // que l'écart minimal depuis la dernière annonce soit écoulé.
        if (lastAnnouncedTier == null && !imminent && !hasSettled(nowMillis)) return null
        lastAnnouncedTier = tier
        lastSpokenAtMillis = nowMillis

        return Announcement(phraseFor(tier, progress.distanceToNextManeuverMeters, next.instruction), imminent)
    }

    /** Vrai si l'écart minimal depuis la dernière annonce est écoulé. */
    private fun hasSettled(now: Long): Boolean {
        val spoken = lastSpokenAtMillis ?: return true
        return now - spoken >= MIN_GAP_BETWEEN_ANNOUNCEMENTS_MILLIS
    }

    /** L'instant de l'alerte, ou null si elle a été dite trop récemment. */
    private fun repeatable(lastAtMillis: Long?, now: Long): Long? {
        // A null last time means the alert is new and is spoken at once.
        if (lastAtMillis != null && now - lastAtMillis < ALERT_REPEAT_MILLIS) return null
        return now
    }

    /**
     * Past 400 m nothing is said. Exactly 150 m falls in APPROACH, because the closer tier is
     * tested first.
     */
    private fun tierFor(distance: Double): Tier? = when {
        distance <= Tier.NOW.meters -> Tier.NOW
        distance <= Tier.APPROACH.meters -> Tier.APPROACH
        distance <= Tier.PREPARE.meters -> Tier.PREPARE
        else -> null
    }

    private fun phraseFor(tier: Tier, distance: Double, instruction: String): String = when (tier) {
        Tier.NOW -> SpokenInstruction.prepare(instruction)
        else -> {
            val meters = roundDistance(distance)
            "Dans $meters mètres, ${SpokenInstruction.prepare(instruction).decapitalize()}"
        }
    }

    private fun roundDistance(meters: Double): Int {
        // Rounding is coarser far away: 237 m gives 250 and 143 m gives 140. The result is at
        // least one step, so 3 m reads as 10.
        val step = if (meters >= 200.0) 50 else 10
        return ((meters / step).roundToInt() * step).coerceAtLeast(step)
    }

    /**
     * Locale.ROOT keeps the case change the same on every device locale.
     */
    private fun String.decapitalize(): String =
        if (isEmpty()) this else first().lowercase(Locale.ROOT) + substring(1)

    /** Distances de prévention, du plus lointain au plus proche. */
    private enum class Tier(val meters: Double) {
        // The order of the values matters: the ordinal rises as the distance shrinks, and the
        // progression check relies on this.
        PREPARE(400.0),
        APPROACH(150.0),
        NOW(30.0),
    }

    private companion object {
        /** Re-énoncé périodique d'une alerte tant qu'elle persiste. */
        const val ALERT_REPEAT_MILLIS = 30_000L

        /**
         * Silence minimal entre l'annonce d'une manœuvre et le lancement de
         * la suivante lorsqu'elle n'est pas imminente.
         */
        const val MIN_GAP_BETWEEN_ANNOUNCEMENTS_MILLIS = 4_000L
    }
}
