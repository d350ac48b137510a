package com.norlelin.camino.ui.sync

import com.norlelin.camino.R
import com.norlelin.camino.data.sync.SyncException

/** Onglet du formulaire de compte. */
enum class SyncFormMode { LOGIN, REGISTER }

/** Ce que l'écran du compte affiche : le formulaire, l'attente d'approbation, l'envoi des sorties. */
data class SyncUiState(
    val mode: SyncFormMode = SyncFormMode.LOGIN,
    val serverUrl: String = "",
    val email: String = "",
    val password: String = "",
    val displayName: String = "",
    /** Compte créé, en attente de validation par l'administrateur. */
    val awaitingApproval: Boolean = false,
    /** Une requête est en cours ; le formulaire attend. */
    val isBusy: Boolean = false,
    val unsyncedCount: Int = 0,
    /** Sorties envoyées par la dernière synchronisation. */
    val uploadedCount: Int? = null,
    val errorMessageRes: Int? = null,
    val errorDetail: String? = null,
    val successMessageRes: Int? = null,
)

/** User-facing string for this failure, resolved by the UI layer. */
fun SyncException.Kind.toMessageRes(): Int = when (this) {
    /**
     * The `when` has no else branch. Adding a Kind without mapping it here stops compilation
     * instead of showing a generic message.
     */
    SyncException.Kind.NOT_CONFIGURED -> R.string.sync_error_not_configured
    SyncException.Kind.UNAUTHORIZED -> R.string.sync_error_unauthorized
    SyncException.Kind.INVALID_CREDENTIALS -> R.string.sync_error_credentials
    SyncException.Kind.PENDING_APPROVAL -> R.string.sync_error_pending_approval
    SyncException.Kind.UNREACHABLE -> R.string.sync_error_unreachable
    SyncException.Kind.SERVER -> R.string.sync_error_server
    SyncException.Kind.MALFORMED -> R.string.sync_error_malformed
}
