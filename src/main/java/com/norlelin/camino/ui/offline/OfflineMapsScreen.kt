package com.norlelin.camino.ui.offline

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.norlelin.camino.R
import com.norlelin.camino.data.offline.OfflineMapManager
import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.ui.ScreenScaffold
import com.norlelin.camino.ui.map.rememberAmbientLocation
import com.norlelin.camino.ui.offlineCancelDownload
import com.norlelin.camino.ui.offlineDelete
import com.norlelin.camino.ui.offlineDownload
import com.norlelin.camino.ui.offlineRadiusChanged
import com.norlelin.camino.ui.plan.toShortLabel
import kotlin.math.roundToInt

/** Cartes hors ligne : télécharger la zone autour de soi, suivre le téléchargement, gérer les zones. */
@Composable
fun OfflineMapsScreen(viewModel: OfflineMapsViewModel, onBack: () -> Unit) {
    val state by viewModel.uiState.collectAsState()
    val position = rememberAmbientLocation(enabled = true)?.point
    var noLocation by remember { mutableStateOf(false) }
    ScreenScaffold(title = stringResource(R.string.offline_title), onBack = onBack) {
        Text(stringResource(R.string.offline_warning_title), style = MaterialTheme.typography.titleSmall)
        Text(stringResource(R.string.offline_warning), style = MaterialTheme.typography.bodySmall)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.offline_radius), Modifier.weight(1f))
            Text(stringResource(R.string.offline_km, state.radiusKm))
        }
        Slider(
            value = state.radiusKm.toFloat(),
            onValueChange = { offlineRadiusChanged(viewModel)(it.roundToInt()) },
            valueRange = 1f..OfflineMapManager.MAX_RADIUS_KM.toFloat(),
        )
        val progress = state.progressPercent
        if (progress != null) {
            Text(stringResource(R.string.offline_downloading, progress))
            LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth())
            TextButton(onClick = offlineCancelDownload(viewModel)) { Text(stringResource(R.string.settings_cancel)) }
        } else {
            Button(
                onClick = {
                    noLocation = position == null
                    position?.let { offlineDownload(viewModel)(it.toShortLabel(), GeoPoint(it.latitude, it.longitude)) }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.offline_download_here)) }
        }
        if (noLocation) Text(stringResource(R.string.offline_no_location), color = MaterialTheme.colorScheme.error)
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (state.regions.isEmpty()) Text(stringResource(R.string.offline_empty), style = MaterialTheme.typography.bodyMedium)
        state.regions.forEach { region ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(region.name, Modifier.weight(1f))
                if (region.isComplete) Text(stringResource(R.string.offline_downloaded), style = MaterialTheme.typography.labelSmall)
                TextButton(onClick = { offlineDelete(viewModel)(region.id) }) { Text(stringResource(R.string.offline_delete)) }
            }
            HorizontalDivider()
        }
    }
}
