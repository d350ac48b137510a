/*
 * Exposes ride history to the screen: the ride list and totals come from repository flows turned
 * into StateFlows, while the open detail, the sharing flag and the share error are mutable flows
 * that the action methods set. Opening a ride loads the ride and its points into the detail.
 * Creating or revoking a share link calls the sync repository and then reloads that detail, but
 * only if the same ride is still open. The GPX and image exports read the ride and its points,
 * build text or PNG bytes, and pass them to the file sharer. A share error stays set until the
 * screen reports it as shown.
 */
package com.norlelin.camino.ui.history

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norlelin.camino.data.RideRepository
import com.norlelin.camino.data.db.RideEntity
import com.norlelin.camino.data.db.RideTotals
import com.norlelin.camino.data.gpx.GpxWriter
import com.norlelin.camino.data.share.FileSharer
import com.norlelin.camino.data.share.RideImageRenderer
import com.norlelin.camino.data.sync.SyncException
import com.norlelin.camino.data.sync.SyncRepository
import com.norlelin.camino.domain.ride.RecordedPoint
import com.norlelin.camino.ui.sync.toMessageRes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

/** ViewModel de l'historique : liste, totaux, détail d'une sortie et partage. */
class HistoryViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = RideRepository(application)
    private val sharer = FileSharer(application)

    /**
     * WhileSubscribed(5_000) keeps the upstream query collected for five seconds after the last
     * collector leaves, so a brief gap does not restart it; collectors see an empty list until the
     * first emission.
     */
    val rides: StateFlow<List<RideEntity>> =
        repository.observeRides().stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            emptyList(),
        )

    /**
     * Starts as null rather than zero totals, so the screen can tell "not loaded yet" apart from
     * real figures.
     */
    val totals: StateFlow<RideTotals?> =
        repository.observeTotals().stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            null,
        )

    private val _selectedRide = MutableStateFlow<RideDetail?>(null)
    val selectedRide: StateFlow<RideDetail?> = _selectedRide.asStateFlow()

    private val syncRepository = SyncRepository(application)

    private val _isSharing = MutableStateFlow(false)
    val isSharing: StateFlow<Boolean> = _isSharing.asStateFlow()

    private val _shareError = MutableStateFlow<Int?>(null)
    /**
     * Holds a string resource id produced by toMessageRes, and stays set until onShareErrorShown
     * clears it.
     */
    val shareError: StateFlow<Int?> = _shareError.asStateFlow()

    /** Ouvre le détail d'une sortie (ses points GPS). */
    fun openRide(rideId: Long) {
        viewModelScope.launch {
            // An unknown id leaves the current detail as it was.
            val ride = repository.getRide(rideId) ?: return@launch
            val points = repository.getPoints(rideId)
            _selectedRide.value = RideDetail(ride, points)
        }
    }

    fun closeRide() {
        _selectedRide.value = null
    }

    /** Crée un lien de partage pour la sortie ouverte et met le détail à jour. */
    fun createShareLink() {
        val rideId = _selectedRide.value?.ride?.id ?: return
        // The check and the flag update run before the coroutine is launched, so a second tap
        // during a request returns at once; the same flag also blocks revokeShareLink while a
        // share is running, and the reverse.
        if (_isSharing.value) return
        _isSharing.value = true
        viewModelScope.launch {
            try {
                syncRepository.shareRide(rideId)
                refreshSelectedRide(rideId)
            } catch (error: SyncException) {
                // Only SyncException is caught, and the detail is not reloaded after a failure.
                _shareError.value = error.kind.toMessageRes()
            } finally {
                // The flag is cleared on success, on a sync failure and on cancellation alike.
                _isSharing.value = false
            }
        }
    }

    /** Révoque le lien de partage de la sortie ouverte et met le détail à jour. */
    fun revokeShareLink() {
        val rideId = _selectedRide.value?.ride?.id ?: return
        if (_isSharing.value) return
        _isSharing.value = true
        viewModelScope.launch {
            try {
                syncRepository.revokeShare(rideId)
                refreshSelectedRide(rideId)
            } catch (error: SyncException) {
                _shareError.value = error.kind.toMessageRes()
            } finally {
                _isSharing.value = false
            }
        }
    }

    fun onShareErrorShown() {
        _shareError.value = null
    }

    /** Recharge la sortie ouverte pour refléter son état de partage. */
    private suspend fun refreshSelectedRide(rideId: Long) {
        // A detail closed or replaced while the request ran stays as the user left it.
        if (_selectedRide.value?.ride?.id != rideId) return
        // If the ride was deleted during the request, the detail shown earlier is kept.
        val ride = repository.getRide(rideId) ?: return
        val points = repository.getPoints(rideId)
        _selectedRide.value = RideDetail(ride, points)
    }

    fun deleteRide(rideId: Long) {
        viewModelScope.launch {
            repository.deleteRide(rideId)
            // The detail is cleared only when it shows the deleted ride, so another open ride
            // stays visible.
            if (_selectedRide.value?.ride?.id == rideId) {
                _selectedRide.value = null
            }
        }
    }

    fun deleteAll() {
        // Unlike deleteRide, this leaves the open detail in place.
        viewModelScope.launch { repository.deleteAll() }
    }

    /** Exporte une sortie en GPX et l'envoie à la feuille de partage. */
    fun shareRideAsGpx(rideId: Long) {
        viewModelScope.launch {
            val ride = repository.getRide(rideId) ?: return@launch
            val points = repository.getPoints(rideId)
            // A ride with no points shares nothing.
            if (points.isEmpty()) return@launch

            // Reconstitue un horodatage plausible à partir des bornes de la sortie,
            // réparti uniformément entre les points ; la vitesse reste inconnue.
            val span = ride.endedAtMillis - ride.startedAtMillis
            // Integer division: a span of 1000 ms over 4 points gives a step of 333, so the last
            // point is stamped 999 ms after the start, 1 ms before the end; a single point gets
            // step 0 and is stamped at the start time.
            val step = if (points.size > 1) span / (points.size - 1) else 0L
            val recorded = points.mapIndexed { index, point ->
                RecordedPoint(
                    point = point,
                    timestampMillis = ride.startedAtMillis + step * index,
                    speedMetersPerSecond = null,
                )
            }

            val filename = ride.name.toFileName() + ".gpx"
            val content = GpxWriter.write(ride.name, recorded)
            sharer.shareText(
                fileName = filename,
                content = content,
                mimeType = "application/gpx+xml",
                chooserTitle = "Partager la sortie",
            )
        }
    }

    /** Rend la sortie en image PNG et l'envoie à la feuille de partage. */
    fun shareRideAsImage(rideId: Long) {
        viewModelScope.launch {
            val ride = repository.getRide(rideId) ?: return@launch
            val points = repository.getPoints(rideId)
            // Rendering runs on Dispatchers.Default, and the sharer is called back on the
            // launching dispatcher.
            val bytes = withContext(Dispatchers.Default) {
                RideImageRenderer.render(ride, points)
            }
            val filename = ride.name.toFileName() + ".png"
            sharer.shareBytes(
                fileName = filename,
                bytes = bytes,
                mimeType = "image/png",
                chooserTitle = "Partager la sortie",
            )
        }
    }

    private fun String.toFileName(): String {
        // Each run of characters that are neither letters nor digits becomes one hyphen, and
        // hyphens at the ends are trimmed; for example, "Tour du lac #3" becomes "Tour-du-lac-3".
        val slug = replace(Regex("[^\\p{L}\\p{N}]+"), "-").trim('-')
        // A name made only of punctuation or spaces leaves an empty slug, so the file is named
        // "sortie".
        return slug.ifBlank { "sortie" }
    }
}
