/*
 * Defines the enter and exit transitions that animated surfaces reuse, all built from tweens of
 * one of two durations, mostly with FastOutSlowIn easing. Each transition pairs a size or slide
 * change with a fade through the plus operator. The file also provides a composable helper that
 * keeps the most recent non-null value across recompositions.
 */
package com.norlelin.camino.ui

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

/**
 * Courbes d'animation partagées par les surfaces qui bougent.
 */
internal object Motion {
    /**
     * Panels grow and fade in together over 220 ms, and the exit mirrors this.
     */
    val panelEnter = expandVertically(tween(PANEL_MILLIS, easing = FastOutSlowInEasing)) +
        fadeIn(tween(PANEL_MILLIS, easing = FastOutSlowInEasing))
    val panelExit = shrinkVertically(tween(PANEL_MILLIS, easing = FastOutSlowInEasing)) +
        fadeOut(tween(PANEL_MILLIS, easing = FastOutSlowInEasing))

    /** Déploiements courts. */
    val quickEnter = expandVertically(tween(QUICK_MILLIS, easing = FastOutSlowInEasing)) +
        fadeIn(tween(QUICK_MILLIS, easing = FastOutSlowInEasing))
    val quickExit = shrinkVertically(tween(QUICK_MILLIS, easing = FastOutSlowInEasing)) +
        fadeOut(tween(QUICK_MILLIS, easing = FastOutSlowInEasing))

    /**
     * The offset of minus the full height starts the top bar just above its final position.
     */
    val topBarEnter = slideInVertically(tween(PANEL_MILLIS, easing = FastOutSlowInEasing)) { -it } +
        fadeIn(tween(PANEL_MILLIS))
    val topBarExit = slideOutVertically(tween(PANEL_MILLIS, easing = FastOutSlowInEasing)) { -it } +
        fadeOut(tween(PANEL_MILLIS))

    /**
     * A positive full-height offset slides the bottom bar in from below its resting place.
     */
    val bottomBarEnter = slideInVertically(tween(PANEL_MILLIS, easing = FastOutSlowInEasing)) { it } +
        fadeIn(tween(PANEL_MILLIS))
    val bottomBarExit = slideOutVertically(tween(PANEL_MILLIS, easing = FastOutSlowInEasing)) { it } +
        fadeOut(tween(PANEL_MILLIS))

    /** Bannière : se déploie depuis le bas. */
    val bannerEnter = expandVertically(
        tween(QUICK_MILLIS, easing = FastOutSlowInEasing),
        expandFrom = Alignment.Bottom,
    ) + fadeIn(tween(QUICK_MILLIS))
    /**
     * Shrinking toward the bottom edge collapses the banner downward, mirroring its entry.
     */
    val bannerExit = shrinkVertically(
        tween(QUICK_MILLIS, easing = FastOutSlowInEasing),
        shrinkTowards = Alignment.Bottom,
    ) + fadeOut(tween(QUICK_MILLIS))

    /** Délai de stabilisation, en millisecondes. */
    const val SETTLE_MILLIS = 280L

    /**
     * Durations in milliseconds, passed straight to tween.
     */
    const val PANEL_MILLIS = 220
    const val QUICK_MILLIS = 160
}

/**
 * Dernière valeur non nulle reçue ; `null` tant qu'aucune n'est arrivée.
 */
@Composable
fun <T : Any> rememberLastNonNull(value: T?): T? {
    // The remembered one-slot array survives recompositions, and writing to it does not trigger
    // one. For inputs "A", null, "B", the function returns "A", "A", "B".
    val held = remember { arrayOfNulls<Any>(1) }
    if (value != null) held[0] = value
    @Suppress("UNCHECKED_CAST")
    return held[0] as T?
}
