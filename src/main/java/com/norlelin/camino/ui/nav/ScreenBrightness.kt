package com.norlelin.camino.ui.nav

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext

/**
 * Applies per-screen window settings while navigation is active and restores the previous
 * values when the navigation screen leaves composition.
 */
@Composable
fun ApplyNavigationScreenSettings(
    active: Boolean,
    brightness: Float,
    keepScreenOn: Boolean,
) {
    // Without an Activity there is no window to change, so nothing is applied.
    val activity = LocalContext.current as? Activity ?: return
    DisposableEffect(active, brightness, keepScreenOn) {
        val window = activity.window
        // Read before any override so onDispose can restore it. When a key changes, dispose runs
        // first, so this re-reads the restored value.
        val previousBrightness = window.attributes.screenBrightness
        if (active) {
            // -1 means system-controlled brightness; else accept any 0..1 from the user.
            window.attributes = window.attributes.apply {
                screenBrightness = if (brightness in 0f..1f) brightness else -1f
            }
            if (keepScreenOn) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
        onDispose {
            window.attributes = window.attributes.apply {
                screenBrightness = previousBrightness
            }
            // Cleared on every dispose, even when inactive or when keepScreenOn was false.
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
