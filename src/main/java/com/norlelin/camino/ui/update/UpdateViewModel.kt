package com.norlelin.camino.ui.update

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norlelin.camino.R
import com.norlelin.camino.data.update.InstallOutcome
import com.norlelin.camino.data.update.UpdateCheck
import com.norlelin.camino.data.update.UpdateRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Owns the in-app update flow.
 *
 * At startup it checks for a new version silently and exposes it when one exists.
 * An explicit check can also be requested, which reports its outcome.
 *
 * Installing may need to jump to a system setting and back before it can run, so it
 * is modelled as a small state machine here rather than as a one-shot call: the
 * screen needs to know what to show next.
 */
class UpdateViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = UpdateRepository(application)

    private val _uiState = MutableStateFlow(UpdateUiState())
    val uiState: StateFlow<UpdateUiState> = _uiState.asStateFlow()

    init {
        checkSilently()

        // Install failures are reported asynchronously. Watch for them so they are not lost.
        viewModelScope.launch {
            // Null means no failure is pending and is skipped.
            InstallOutcome.lastFailure.collect { failure ->
                if (failure == null) return@collect
                val fallbackUrl = repository.downloadPageUrl()
                _uiState.update {
                    it.copy(
                        isDownloading = false,
                        fallbackUrl = fallbackUrl,
                        messageRes = R.string.update_install_failed,
                    )
                }
                // Clearing the shared outcome keeps the same failure from being reported again.
                InstallOutcome.clear()
            }
        }
    }

    /**
     * Checks once at launch and quietly reveals the available version when there is
     * something to install. Any other outcome is ignored: this runs unbidden.
     */
    private fun checkSilently(): Job =
        viewModelScope.launch {
            val check = repository.check()
            if (check is UpdateCheck.Available) {
                _uiState.update { it.copy(available = check.version) }
            }
        }

    /** The user asked, so the outcome is spoken this time rather than silently. */
    fun onCheckRequested() {
        // A second request while one is running is dropped, so only one check is in flight.
        if (_uiState.value.isChecking) return
        // The old message is cleared so it does not linger while the new check runs.
        _uiState.update { it.copy(isChecking = true, messageRes = null) }

        viewModelScope.launch {
            val check = repository.check()
            _uiState.update {
                it.copy(
                    isChecking = false,
                    available = (check as? UpdateCheck.Available)?.version ?: it.available,
                    messageRes = when (check) {
                        is UpdateCheck.Available -> null
                        UpdateCheck.UpToDate -> R.string.update_up_to_date
                        UpdateCheck.NotConfigured -> R.string.update_needs_server
                        is UpdateCheck.Unavailable -> R.string.update_unavailable
                    },
                )
            }
        }
    }

    /** Starts the installation of whatever was found, asking permission first if needed. */
    fun onInstallRequested() {
        // Nothing happens until a check has found a version.
        val version = _uiState.value.available ?: return
        // Only one download runs at a time; repeated taps are ignored.
        if (_uiState.value.isDownloading) return

        if (!repository.canInstall) {
            // The permission grant happens in a system screen.
            _uiState.update { it.copy(needsPermission = true) }
            return
        }

        // Reaching here means permission is granted, so any pending permission prompt is
        // withdrawn.
        _uiState.update { it.copy(isDownloading = true, needsPermission = false) }

        viewModelScope.launch {
            val outcome = repository.download(version)
            // The download page is offered only on failure; a success clears any earlier fallback
            // link.
            val fallback = if (outcome.isFailure) repository.downloadPageUrl() else null
            _uiState.update {
                it.copy(
                    isDownloading = false,
                    fallbackUrl = fallback,
                    messageRes = if (outcome.isFailure) R.string.update_install_failed else null,
                )
            }
        }
    }

    fun installPermissionIntent(): Intent = repository.installPermissionIntent()

    fun onInstallPermissionHandled() {
        _uiState.update { it.copy(needsPermission = false) }
    }

    fun onDismissed() {
        _uiState.update { it.copy(available = null, needsPermission = false, fallbackUrl = null) }
    }

    fun onMessageShown() {
        _uiState.update { it.copy(messageRes = null) }
    }
}
