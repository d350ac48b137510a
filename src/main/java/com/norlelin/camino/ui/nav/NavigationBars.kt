/*
 * Renders the two navigation overlays: ManeuverBar shows the next maneuver or a status message,
 * and NavigationStatsBar shows live figures, a return-to-start button and the recording controls.
 * Both read an optional NavigationProgress and fall back to a placeholder while it is null. They
 * hold no state of their own and send every user action out through the callbacks they receive. A
 * boolean on each bar picks which system inset it pads for, so the caller can dock either bar at
 * the top or the bottom of the screen.
 */
package com.norlelin.camino.ui.nav

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norlelin.camino.R
import com.norlelin.camino.domain.navigation.NavigationProgress
import com.norlelin.camino.domain.ride.RecordingState
import com.norlelin.camino.ui.Motion
import com.norlelin.camino.ui.format.formatDistance
import com.norlelin.camino.ui.format.formatDuration
import com.norlelin.camino.ui.format.formatElevation
import com.norlelin.camino.ui.format.formatSpeed

/** Haut de l'écran en navigation : manœuvre immédiate, ou alerte hors-route. */
@Composable
fun ManeuverBar(
    progress: NavigationProgress?,
    modifier: Modifier = Modifier,
    textScale: Float = 1f,
    batteryPercent: Int? = null,
    isLocationEnabled: Boolean = true,
    onEnableLocation: (() -> Unit)? = null,
    atBottom: Boolean = false,
) {
    // Arrival wins over the off-route and wrong-way flags. For example, hasArrived true with
    // isOffRoute true keeps the primary colour. The when below uses the same order, so the surface
    // turns red only when one of the two AlertText branches is shown.
    val isAlerting = progress != null && !progress.hasArrived &&
        (progress.isOffRoute || progress.isWrongWay)
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = if (isAlerting) MaterialTheme.colorScheme.errorContainer
        else MaterialTheme.colorScheme.primaryContainer,
        shadowElevation = 6.dp,
    ) {
        // Only one inset is applied. The bar pads for the navigation bar when docked at the bottom
        // and for the status bar otherwise.
        Column(
            modifier = Modifier
                .then(if (atBottom) Modifier.navigationBarsPadding() else Modifier.statusBarsPadding())
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // Batterie en haut à droite
            if (batteryPercent != null) {
                // The raw integer is printed as given, with no clamping to 0–100.
                Text(
                    text = "$batteryPercent %",
                    color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.align(Alignment.End),
                )
            }
            // A disabled location outranks every progress state, including arrival. The when below
            // runs only when location is enabled.
            if (!isLocationEnabled) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.navigation_location_disabled),
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f),
                    )
                    // The button is left out when no callback is given, so the row then holds only
                    // the message.
                    if (onEnableLocation != null) {
                        TextButton(onClick = onEnableLocation) { Text("On") }
                    }
                }
            } else when {
                // Branch order matters. The null check comes first, so the later branches can read
                // progress directly. Off-route is tested before wrong-way, so when both flags are
                // set only the off-route message appears.
                progress == null -> Text(
                    text = stringResource(R.string.navigation_waiting_gps),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.titleMedium,
                )
                progress.hasArrived -> Text(
                    text = stringResource(R.string.navigation_arrived),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                // The text uses onErrorContainer, which matches the errorContainer surface that
                // isAlerting picks for exactly these two branches.
                progress.isOffRoute -> AlertText(stringResource(R.string.navigation_off_route))
                progress.isWrongWay -> AlertText(stringResource(R.string.navigation_wrong_way))
                else -> {
                    // The step may be null. In that case the row shows only the distance, with no
                    // icon and no road name.
                    val step = progress.nextStep
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (step != null) {
                            // The icon scales linearly with textScale. For example, 52 × 1.5 gives
                            // 78 dp.
                            Icon(
                                imageVector = step.maneuver.icon(),
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.onPrimaryContainer,
                                modifier = Modifier.size((52 * textScale).dp),
                            )
                        }
                        Column(Modifier.padding(start = 14.dp)) {
                            // The distance is always shown, even without a step. Its size is 34 sp
                            // times textScale, so a scale of 1.2 gives 40.8 sp.
                            Text(
                                text = formatDistance(progress.distanceToNextManeuverMeters),
                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                                fontSize = (34 * textScale).sp,
                                fontWeight = FontWeight.Bold,
                            )
                            if (step != null) {
                                // The road name is preferred, and the instruction is used only
                                // when roadName is null. Long text is cut to two lines with an
                                // ellipsis.
                                Text(
                                    text = step.roadName ?: step.instruction,
                                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                                    style = MaterialTheme.typography.titleMedium,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shared style for the two alert branches of ManeuverBar.
 */
@Composable
private fun AlertText(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onErrorContainer,
        style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.Bold,
    )
}

/** Bas de l'écran en navigation : vitesse, distances, enregistrement, arrêt. */
@Composable
fun NavigationStatsBar(
    progress: NavigationProgress?,
    speedMetersPerSecond: Float?,
    averageSpeedMetersPerSecond: Double?,
    recordingState: RecordingState,
    onStartRecording: () -> Unit,
    onPauseRecording: () -> Unit,
    onResumeRecording: () -> Unit,
    onStopRecording: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
    onReturnToStart: (() -> Unit)? = null,
    atTop: Boolean = false,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 3.dp,
        shadowElevation = 8.dp,
    ) {
        // This mirrors ManeuverBar with the inset flag inverted: atTop selects status-bar padding,
        // and the default is navigation-bar padding.
        Column(
            modifier = Modifier
                .then(if (atTop) Modifier.statusBarsPadding() else Modifier.navigationBarsPadding())
                .padding(horizontal = 16.dp, vertical = 10.dp),
        ) {
            // An em dash replaces every figure whose source is null, so all six cells keep the
            // same layout before the first fix.
            val dash = "\u2014"
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // The current speed arrives as a Float and is widened, because the same
                // formatSpeed also takes the average speed, which is already a Double.
                NavStat(stringResource(R.string.stat_speed), speedMetersPerSecond?.let { formatSpeed(it.toDouble()) } ?: dash)
                NavStat(stringResource(R.string.stat_average_speed), averageSpeedMetersPerSecond?.let { formatSpeed(it) } ?: dash)
                NavStat(stringResource(R.string.stat_distance_done), progress?.let { formatDistance(it.distanceTraveledMeters) } ?: dash)
            }
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // All three remaining-route figures come from progress, so they show dashes
                // together until it is non-null.
                NavStat(stringResource(R.string.stat_distance_left), progress?.let { formatDistance(it.distanceRemainingMeters) } ?: dash)
                NavStat(stringResource(R.string.stat_ascent_left), progress?.let { formatElevation(it.ascentRemainingMeters) } ?: dash)
                NavStat(stringResource(R.string.stat_time_left), progress?.let { formatDuration(it.estimatedTimeRemainingSeconds) } ?: dash)
            }
            // The loop-incomplete warning is visible only while recording is PAUSED, and it fades
            // in and out with the shared quick motions.
            AnimatedVisibility(
                visible = recordingState == RecordingState.PAUSED,
                enter = Motion.quickEnter,
                exit = Motion.quickExit,
            ) {
                Text(
                    text = stringResource(R.string.navigation_loop_incomplete),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            // Visibility follows whether the callback is present. The content stays composed
            // during the exit animation while onReturnToStart may already be null, which is why
            // the click uses a safe call.
            AnimatedVisibility(
                visible = onReturnToStart != null,
                enter = Motion.quickEnter,
                exit = Motion.quickExit,
            ) {
                TextButton(
                    onClick = { onReturnToStart?.invoke() },
                    modifier = Modifier.padding(top = 4.dp),
                ) { Text(stringResource(R.string.navigation_return_to_start)) }
            }
            // The current recording state and the four recording callbacks are passed through
            // unchanged.
            RecordingControls(
                state = recordingState,
                onStart = onStartRecording,
                onPause = onPauseRecording,
                onResume = onResumeRecording,
                onStop = onStopRecording,
                modifier = Modifier.padding(top = 8.dp),
            )
            // This button calls only onStop. It does not call onStopRecording, so ending
            // navigation and ending the recording stay separate actions.
            TextButton(onClick = onStop, modifier = Modifier.padding(top = 2.dp)) {
                Text(stringResource(R.string.navigation_stop))
            }
        }
    }
}

/**
 * This is written as a RowScope extension so it can use weight(1f). The three cells in a row then
 * share the width equally, each keeping an 8 dp gap on its end side.
 */
@Composable
private fun RowScope.NavStat(label: String, value: String) {
    Column(Modifier.weight(1f).padding(end = 8.dp)) {
        // The label may wrap to two lines with an ellipsis. The value below is limited to one
        // line.
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // La valeur tient sur une ligne : on réduit la police jusqu'à ce qu'elle tienne.
        BasicText(
            text = value,
            style = MaterialTheme.typography.titleMedium.copy(
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
            ),
            autoSize = TextAutoSize.StepBased(
                minFontSize = 13.sp,
                maxFontSize = MaterialTheme.typography.titleMedium.fontSize,
            ),
            maxLines = 1,
        )
    }
}
