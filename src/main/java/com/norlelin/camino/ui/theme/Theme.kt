/*
 * Picks a dark or light Material colour scheme from the theme mode and wraps the content in it.
 * Only SYSTEM asks the device setting. Both schemes keep the route red as secondary, and only the
 * primary green changes, to the lighter shade on dark backgrounds.
 */
package com.norlelin.camino.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import com.norlelin.camino.domain.model.ThemeMode

/** Thème de l'application, clair ou sombre selon le réglage (ou le système). */
@Composable
fun CaminoTheme(themeMode: ThemeMode, content: @Composable () -> Unit) {
    val dark = when (themeMode) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    MaterialTheme(
        colorScheme = if (dark) {
            darkColorScheme(primary = caminoGreenLight, secondary = routeLine)
        } else {
            lightColorScheme(primary = caminoGreen, secondary = routeLine)
        },
        content = content,
    )
}
