package com.norlelin.camino.data.update

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Issue d'une installation, rapportée après coup par le PackageInstaller via
 * [InstallResultReceiver] ; l'écran la lit ici, où qu'il soit.
 */
object InstallOutcome {
    private val _lastFailure = MutableStateFlow<String?>(null)

    /** Le message du dernier échec pas encore traité, ou null. */
    val lastFailure: StateFlow<String?> = _lastFailure.asStateFlow()

    fun reportFailure(message: String) {
        _lastFailure.value = message
    }

    fun clear() {
        _lastFailure.value = null
    }
}
