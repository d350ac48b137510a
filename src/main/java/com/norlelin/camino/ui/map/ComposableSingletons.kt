package com.norlelin.camino.ui.map

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
  /**
   * Lambdas composables partagées de l'écran carte ; la dernière affiche le badge hors ligne. Named so
   * its class doesn't clash with ComposableSingletons$MapScreenKt, which the Compose compiler writes.
   */
  internal object MapScreen {
    /**
     * Renders nothing.
     */
    internal val `lambda$948031229`: @Composable () -> Unit = {}

    internal val `lambda$-1342946782`: @Composable () -> Unit = {}

    /**
     * Its AnimatedVisibilityScope receiver means it can only run as AnimatedVisibility content.
     */
    internal val offlineBadge: @Composable AnimatedVisibilityScope.() -> Unit = {
      OfflineBadge()
    }
  }
}
