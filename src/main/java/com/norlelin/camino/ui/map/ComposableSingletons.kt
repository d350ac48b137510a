package com.norlelin.camino.ui.map

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
  /** Lambdas composables partagées de l'écran carte ; la dernière affiche le badge hors ligne. */
  internal object MapScreenKt {
    /**
     * Renders nothing.
     */
    internal val `lambda$948031229`: @Composable () -> Unit = {}

    internal val `lambda$-1342946782`: @Composable () -> Unit = {}

    /**
     * Its AnimatedVisibilityScope receiver means it can only run as AnimatedVisibility content.
     */
    internal val `lambda$-440094776`: @Composable AnimatedVisibilityScope.() -> Unit = {
      OfflineBadge()
    }
  }
}
