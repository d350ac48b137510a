package com.norlelin.camino.ui.history

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norlelin.camino.R
import com.norlelin.camino.ui.CloseRideReference
import com.norlelin.camino.ui.ConfirmDialog
import com.norlelin.camino.ui.CreateShareLinkReference
import com.norlelin.camino.ui.OpenRideReference
import com.norlelin.camino.ui.RevokeShareLinkReference
import com.norlelin.camino.ui.ScreenScaffold
import com.norlelin.camino.ui.format.formatDistance
import com.norlelin.camino.ui.format.formatDuration
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/** L'historique : les sorties, la plus récente d'abord ; une sortie s'ouvre sur son détail. */
@Composable
fun HistoryScreen(viewModel: HistoryViewModel, isServerLinked: Boolean, onBack: () -> Unit) {
    val context = LocalContext.current
    val rides by viewModel.rides.collectAsState()
    val selected by viewModel.selectedRide.collectAsState()
    val isSharing by viewModel.isSharing.collectAsState()
    val shareError by viewModel.shareError.collectAsState()
    var confirmAll by remember { mutableStateOf(false) }

    LaunchedEffect(shareError) {
        shareError?.let {
            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            viewModel.onShareErrorShown()
        }
    }

    val detail = selected
    if (detail != null) {
        val id = detail.ride.id
        RideDetailScreen(
            detail = detail,
            onShareGpx = { viewModel.shareRideAsGpx(id) },
            onShareImage = { viewModel.shareRideAsImage(id) },
            onDelete = { viewModel.deleteRide(id) },
            onBack = CloseRideReference(viewModel),
            isServerLinked = isServerLinked,
            shareUrl = detail.ride.shareUrl,
            isSharing = isSharing,
            onCreateShareLink = CreateShareLinkReference(viewModel),
            onRevokeShareLink = RevokeShareLinkReference(viewModel),
            onCopyShareLink = {
                val url = detail.ride.shareUrl ?: return@RideDetailScreen
                context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(detail.ride.name, url))
                Toast.makeText(context, R.string.share_link_copied, Toast.LENGTH_SHORT).show()
            },
        )
        return
    }

    val open = OpenRideReference(viewModel)
    ScreenScaffold(
        title = stringResource(R.string.history_title),
        onBack = onBack,
        actions = {
            if (rides.isNotEmpty()) TextButton(onClick = { confirmAll = true }) { Text(stringResource(R.string.history_delete_all)) }
        },
    ) {
        if (rides.isEmpty()) {
            Text(stringResource(R.string.history_empty), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.history_empty_hint), style = MaterialTheme.typography.bodyMedium)
        }
        val dates = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.FRANCE)
        rides.forEach { ride ->
            Column(Modifier.fillMaxWidth().clickable { open(ride.id) }.padding(vertical = 8.dp)) {
                Text(ride.name, style = MaterialTheme.typography.titleMedium)
                Text(
                    "${dates.format(Date(ride.startedAtMillis))} · ${formatDistance(ride.distanceMeters)} · ${formatDuration(ride.movingTimeSeconds)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            HorizontalDivider()
        }
    }
    if (confirmAll) {
        ConfirmDialog(stringResource(R.string.settings_clear_history_confirm), onConfirm = viewModel::deleteAll, onDismiss = { confirmAll = false })
    }
}
