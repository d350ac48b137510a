/*
 * Keeps the offline-maps screen state in one StateFlow and drives OfflineMapManager from
 * coroutines in viewModelScope. The region list reloads when the view model is created, after a
 * finished download and after a delete. A download collects the manager's progress flow and turns
 * Running, Finished and Failed into the percent, size and error fields. Only the latest download
 * job is kept in the field.
 */
package com.norlelin.camino.ui.offline

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norlelin.camino.data.offline.DownloadProgress
import com.norlelin.camino.data.offline.OfflineMapManager
import com.norlelin.camino.domain.model.GeoPoint
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel de l'écran « Cartes hors-ligne » : liste les régions sauvegardées,
 * lance le téléchargement d'une zone et suit sa progression, supprime une
 * région. Le téléchargement tourne dans `viewModelScope`.
 */
class OfflineMapsViewModel(application: Application) : AndroidViewModel(application) {

    private val manager = OfflineMapManager(application)
    private val _uiState = MutableStateFlow(OfflineUiState())
    val uiState: StateFlow<OfflineUiState> = _uiState.asStateFlow()

    private var downloadJob: Job? = null

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            _uiState.update { it.copy(regions = manager.listRegions()) }
        }
    }

    fun onRadiusChanged(radiusKm: Int) {
        _uiState.update { it.copy(radiusKm = radiusKm) }
    }

    /** Télécharge la zone centrée sur [center] avec le rayon courant. */
    fun download(name: String, center: GeoPoint) {
        // Stops any earlier download so two progress flows never write into the same state.
        downloadJob?.cancel()
        // A non-null percent marks a download as active, and clearing the error hides the last
        // failure.
        _uiState.update { it.copy(progressPercent = 0, error = null) }
        downloadJob = viewModelScope.launch {
            // The radius is read once here, so later radius changes do not affect a running
            // download.
            manager.download(name, center, _uiState.value.radiusKm.toDouble())
                .collect { progress ->
                    when (progress) {
                        is DownloadProgress.Running -> _uiState.update {
                            // A fraction of 0.425 gives 42, because toInt truncates.
                            it.copy(progressPercent = (progress.fraction * 100).toInt())
                        }
                        is DownloadProgress.Finished -> {
                            _uiState.update {
                                it.copy(progressPercent = null, lastSizeBytes = progress.sizeBytes)
                            }
                            // The reload runs in its own coroutine, so it does not hold up this
                            // collector.
                            refresh()
                        }
                        is DownloadProgress.Failed -> _uiState.update {
                            it.copy(progressPercent = null, error = progress.reason)
                        }
                    }
                }
        }
    }

    fun cancelDownload() {
        downloadJob?.cancel()
        downloadJob = null
        // A null percent is what the state uses to mean no download is running.
        _uiState.update { it.copy(progressPercent = null) }
    }

    fun delete(regionId: Long) {
        viewModelScope.launch {
            manager.delete(regionId)
            // This runs only after the delete call returns, so the reloaded list reflects the
            // removal.
            refresh()
        }
    }
}
