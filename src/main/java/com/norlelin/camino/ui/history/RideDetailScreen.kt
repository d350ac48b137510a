/*
 * Renders the detail screen for one recorded ride: a drawn preview of its track, formatted
 * statistics, GPX and image share buttons and, when a server is linked, a share-link section.
 * RideDetailScreen holds no state of its own. Every action goes back to the caller through
 * callbacks, and the caller also supplies the share URL and the busy flag. TrackPreview projects
 * the ride's GeoPoints to canvas coordinates with RouteShape and strokes them. ShareLinkSection
 * switches between a create button and the active-link controls depending on whether a URL is
 * present.
 */
package com.norlelin.camino.ui.history

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norlelin.camino.R
import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.ride.RouteShape
import com.norlelin.camino.ui.format.formatDistance
import com.norlelin.camino.ui.format.formatDuration
import com.norlelin.camino.ui.format.formatElevation
import com.norlelin.camino.ui.format.formatSpeed
import com.norlelin.camino.ui.theme.routeCasing
import com.norlelin.camino.ui.theme.routeLine

/**
 * Shows one create button when there is no link, or the link, a warning and copy and revoke
 * buttons when there is one. isBusy disables every button in both states, so a second create, copy
 * or revoke can't start while one is running.
 */
@Composable
private fun ShareLinkSection(
    shareUrl: String?,
    isBusy: Boolean,
    onCreate: () -> Unit,
    onRevoke: () -> Unit,
    onCopy: () -> Unit,
) {
    HorizontalDivider()
    // A null URL is the only signal that no link exists. An empty string would still take the
    // active-link branch below.
    if (shareUrl == null) {
        OutlinedButton(
            modifier = Modifier.fillMaxWidth(),
            enabled = !isBusy,
            onClick = onCreate,
        ) { Text(stringResource(R.string.share_link_create)) }
        // The early return leaves the create button as the section's only control, so none of the
        // active-link texts or buttons are emitted.
        return
    }

    Text(
        stringResource(R.string.share_link_active),
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.primary,
    )
    // The URL is shown in full with no line limit, so a long link wraps instead of being cut off.
    Text(
        shareUrl,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Text(
        stringResource(R.string.share_link_warning),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    OutlinedButton(
        modifier = Modifier.fillMaxWidth(),
        enabled = !isBusy,
        onClick = onCopy,
    ) { Text(stringResource(R.string.share_link_copy)) }
    TextButton(
        modifier = Modifier.fillMaxWidth(),
        enabled = !isBusy,
        onClick = onRevoke,
    ) { Text(stringResource(R.string.share_link_revoke)) }
}

/**
 * The share-link parameters default to off, null and no-op. A caller without server support can
 * leave them out, and the section then stays hidden because isServerLinked is false.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RideDetailScreen(
    detail: RideDetail,
    onShareGpx: () -> Unit,
    onShareImage: () -> Unit,
    onDelete: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    isServerLinked: Boolean = false,
    shareUrl: String? = null,
    isSharing: Boolean = false,
    onCreateShareLink: () -> Unit = {},
    onRevokeShareLink: () -> Unit = {},
    onCopyShareLink: () -> Unit = {},
) {
    val ride = detail.ride
    // The Scaffold padding is applied before verticalScroll, and the 16.dp padding after it. The
    // content therefore stays clear of the top bar, and the inner margin scrolls with the content.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        ride.name,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.track_back),
                        )
                    }
                },
                actions = {
                    IconButton(onClick = onDelete) {
                        // Tapping the delete icon calls onDelete at once. This screen shows no
                        // confirmation step.
                        Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.ride_delete))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Route preview: the ride's track drawn as a line.
            TrackPreview(detail.points)

            // Two rows of three stats are spread edge to edge by SpaceBetween. The total time sits
            // alone below them as a seventh stat.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                DetailStat(stringResource(R.string.summary_distance), formatDistance(ride.distanceMeters))
                DetailStat(stringResource(R.string.ride_moving_time), formatDuration(ride.movingTimeSeconds))
                DetailStat(stringResource(R.string.stat_average_speed), formatSpeed(ride.averageSpeedMetersPerSecond))
            }
            HorizontalDivider()
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                DetailStat(stringResource(R.string.summary_ascent), formatElevation(ride.ascentMeters))
                DetailStat(stringResource(R.string.summary_descent), formatElevation(ride.descentMeters))
                DetailStat(stringResource(R.string.ride_max_speed), formatSpeed(ride.maxSpeedMetersPerSecond))
            }
            DetailStat(stringResource(R.string.ride_total_time), formatDuration(ride.totalTimeSeconds))

            HorizontalDivider()
            OutlinedButton(
                modifier = Modifier.fillMaxWidth(),
                onClick = onShareGpx,
            ) { Text(stringResource(R.string.ride_share_gpx)) }
            OutlinedButton(
                modifier = Modifier.fillMaxWidth(),
                onClick = onShareImage,
            ) { Text(stringResource(R.string.ride_share_image)) }

            // Share-link controls are only shown when a server is linked.
            if (isServerLinked) {
                // The same isSharing flag that the caller passes in disables all the share-link
                // buttons.
                ShareLinkSection(
                    shareUrl = shareUrl,
                    isBusy = isSharing,
                    onCreate = onCreateShareLink,
                    onRevoke = onRevokeShareLink,
                    onCopy = onCopyShareLink,
                )
            }
        }
    }
}

@Composable
private fun TrackPreview(points: List<GeoPoint>) {
    // Fewer than two points can't form a line. In that case the whole Surface is skipped, and the
    // screen starts directly with the stats.
    if (points.size < 2) return
    // The ride's route as a plain line with start and end markers.
    Surface(
        Modifier
            .fillMaxWidth()
            .height(220.dp),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The points are projected into the canvas's current size, inset by 24f on each side,
            // so the strokes and end markers near the edges are not clipped.
            val shape = RouteShape.project(points, size.width, size.height, padding = 24f)
            // The projected shape is checked again because drawing needs at least two projected
            // points.
            if (shape.size < 2) return@Canvas
            val path = Path()
            // The first point starts the path and every later point adds a segment, which gives
            // one open polyline in track order.
            shape.forEachIndexed { i, p ->
                if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
            }
            // The wider casing is drawn first and the narrower line on top. With widths of 10dp
            // and 5dp, a 2.5dp casing border shows on each side of the route.
            drawPath(path, color = routeCasing, style = Stroke(width = 10.dp.toPx()))
            drawPath(path, color = routeLine, style = Stroke(width = 5.dp.toPx()))
            // The start and end markers use the same 9dp casing and 6dp fill, leaving a 3dp ring.
            // They can be told apart only by their position on the route.
            drawCircle(routeCasing, radius = 9.dp.toPx(), center = Offset(shape.first().x, shape.first().y))
            drawCircle(routeLine, radius = 6.dp.toPx(), center = Offset(shape.first().x, shape.first().y))
            drawCircle(routeCasing, radius = 9.dp.toPx(), center = Offset(shape.last().x, shape.last().y))
            drawCircle(routeLine, radius = 6.dp.toPx(), center = Offset(shape.last().x, shape.last().y))
        }
    }
}

@Composable
private fun DetailStat(label: String, value: String) {
    // Each stat is a small label in a muted colour above a larger semibold value, both aligned to
    // the start edge.
    Column(horizontalAlignment = Alignment.Start) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(
            value,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
