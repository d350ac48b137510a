/*
 * Holds the sync screen's form state in a single StateFlow and runs login, registration, logout
 * and ride upload through SyncRepository. Field edits and mode changes update the state directly.
 * Network actions go through runGuarded, which sets isBusy, launches the action in viewModelScope,
 * turns a SyncException into either the approval-wait screen or an error message, and then clears
 * isBusy. Two collectors started in init keep the server URL prefilled and the unsynced-ride count
 * current.
 */
package com.norlelin.camino.ui.sync

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norlelin.camino.BuildConfig
import com.norlelin.camino.R
import com.norlelin.camino.data.settings.SettingsRepository
import com.norlelin.camino.data.sync.SyncException
import com.norlelin.camino.data.sync.SyncRepository
import com.norlelin.camino.domain.model.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SyncViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = SyncRepository(application)
    private val settingsRepository = SettingsRepository(application)

    private val _uiState = MutableStateFlow(SyncUiState())
    val uiState: StateFlow<SyncUiState> = _uiState.asStateFlow()

    /** Préférences de l'utilisateur, exposées à l'UI. */
    val settings: StateFlow<Settings> = MutableStateFlow(Settings()).also { flow ->
        viewModelScope.launch {
            // The value stays at the default Settings() until the repository first emits; each
            // later emission replaces it.
            settingsRepository.settings.collect { flow.value = it }
        }
    }.asStateFlow()

    init {
        // Pré-remplit l'URL du serveur depuis les réglages (à défaut, celle de la build) tant qu'elle est vide.
        viewModelScope.launch {
            settingsRepository.settings.collect { s ->
                _uiState.update {
                    // The URL is written only while the field is blank, so later settings
                    // emissions never overwrite text the user typed. For example, a blank saved
                    // URL with an empty field falls back to the build default.
                    if (it.serverUrl.isBlank()) it.copy(serverUrl = s.serverUrl.ifBlank { BuildConfig.DEFAULT_SERVER_URL }) else it
                }
            }
        }

        // Surveille le nombre de trajets en attente d'envoi.
        viewModelScope.launch {
            repository.unsyncedCount.collect { count ->
                _uiState.update { it.copy(unsyncedCount = count) }
            }
        }
    }

    fun onServerUrlChanged(value: String) = _uiState.update { it.copy(serverUrl = value) }
    fun onEmailChanged(value: String) = _uiState.update { it.copy(email = value) }
    fun onPasswordChanged(value: String) = _uiState.update { it.copy(password = value) }
    fun onDisplayNameChanged(value: String) = _uiState.update { it.copy(displayName = value) }
    /**
     * Pending messages are cleared so a message from one form is not shown on the other.
     */
    fun onModeChanged(mode: SyncFormMode) = _uiState.update {
        it.copy(
            mode = mode,
            errorMessageRes = null,
            errorDetail = null,
            successMessageRes = null,
        )
    }

    /** Revient à l'écran de connexion après l'écran d'attente d'approbation. */
    fun onLeaveApprovalWait() = _uiState.update {
        it.copy(
            awaitingApproval = false,
            password = "",
            successMessageRes = null,
        )
    }

    fun onLogin() = runGuarded {
        val s = _uiState.value
        // Only the email is trimmed; the password is sent as typed. If login throws, the next line
        // is skipped and the password stays in the field.
        repository.login(s.serverUrl, s.email.trim(), s.password)
        _uiState.update { it.copy(password = "") }
    }

    fun onRegister() = runGuarded {
        val s = _uiState.value
        val name = s.displayName.trim().ifBlank { s.email.substringBefore('@') }
        val result = repository.register(s.serverUrl, s.email.trim(), s.password, name)
        // If the result is not approved, awaitingApproval is set to true and the approval-wait
        // screen is shown.
        _uiState.update {
            it.copy(
                password = "",
                // Approbation requise → écran d'attente dédié.
                awaitingApproval = !result.approved,
            )
        }
    }

    fun onLogout() = runGuarded { repository.logout() }

    fun onSyncNow() = runGuarded {
        val outcome = repository.syncPendingRides()
        // Rethrowing sends the failure to runGuarded. Only a SyncException is turned into a
        // message there, and the success update below is skipped.
        outcome.failure?.let { throw it }
        _uiState.update {
            it.copy(
                successMessageRes = R.string.sync_done,
                uploadedCount = outcome.uploaded,
            )
        }
    }

    /**
     * The UI calls this after showing a message so it is not shown again.
     */
    fun onMessageShown() = _uiState.update {
        it.copy(
            errorMessageRes = null,
            errorDetail = null,
            successMessageRes = null,
            uploadedCount = null,
        )
    }

    /** Exécute un bloc réseau en gérant le verrou [SyncUiState.isBusy] et les erreurs. */
    private fun runGuarded(block: suspend () -> Unit) {
        // A second action started while one is still running is dropped, not queued.
        if (_uiState.value.isBusy) return
        // Old errors are cleared before the new action runs, but a success message from an earlier
        // action is kept.
        _uiState.update { it.copy(isBusy = true, errorMessageRes = null, errorDetail = null) }
        viewModelScope.launch {
            try {
                block()
            } catch (e: SyncException) {
                _uiState.update {
                    // A pending approval is handled as a change of screen, not as an error.
                    if (e.kind == SyncException.Kind.PENDING_APPROVAL) {
                        // Compte créé mais pas encore approuvé : on bascule sur l'écran d'attente.
                        it.copy(awaitingApproval = true, password = "")
                    } else {
                        it.copy(errorMessageRes = e.kind.toMessageRes(), errorDetail = e.detail)
                    }
                }
            } finally {
                // Because this runs in finally, isBusy is reset after success, failure or
                // cancellation.
                _uiState.update { it.copy(isBusy = false) }
            }
        }
    }
}
