/*
 * Shows totals and records across all rides, read from the history view model's totals state.
 * While totals is still null, the scaffold body stays empty. A ride count of zero shows only the
 * empty message. Average speed is derived here as total distance over total moving time, so 36000
 * m over 7200 s gives 5 m/s. It is left out when moving time is zero. Every figure uses the same
 * label/value row.
 */
package com.norlelin.camino.ui.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.norlelin.camino.R
import com.norlelin.camino.ui.ScreenScaffold
import com.norlelin.camino.ui.format.formatDistance
import com.norlelin.camino.ui.format.formatDuration
import com.norlelin.camino.ui.format.formatElevation
import com.norlelin.camino.ui.format.formatSpeed
import com.norlelin.camino.ui.history.HistoryViewModel

/** Totaux et records de toutes les sorties. */
@Composable
fun StatsScreen(viewModel: HistoryViewModel, onBack: () -> Unit) {
    // Null until the view model has computed totals.
    val totals by viewModel.totals.collectAsState()
    ScreenScaffold(title = stringResource(R.string.stats_title), onBack = onBack) {
        // Returning from the ScreenScaffold lambda leaves only the body empty; the title bar and
        // back button still show.
        val t = totals ?: return@ScreenScaffold
        // With no rides, the records section is skipped as well.
        if (t.rideCount == 0) {
            Text(stringResource(R.string.stats_empty))
            return@ScreenScaffold
        }
        StatRow(R.string.stats_ride_count, t.rideCount.toString())
        StatRow(R.string.stats_total_distance, formatDistance(t.totalDistanceMeters))
        StatRow(R.string.stats_total_time, formatDuration(t.totalMovingTimeSeconds))
        StatRow(R.string.stats_total_ascent, formatElevation(t.totalAscentMeters))
        // Guards the division so a total of zero seconds produces no average row.
        if (t.totalMovingTimeSeconds > 0) {
            StatRow(R.string.stats_average_speed, formatSpeed(t.totalDistanceMeters / t.totalMovingTimeSeconds))
        }
        Text(stringResource(R.string.stats_records), style = MaterialTheme.typography.titleMedium)
        // Records are read as precomputed values; nothing is compared on this screen.
        StatRow(R.string.stats_longest_ride, formatDistance(t.longestRideMeters))
        StatRow(R.string.stats_biggest_climb, formatElevation(t.biggestClimbMeters))
        StatRow(R.string.stats_best_average, formatSpeed(t.bestAverageSpeedMetersPerSecond))
    }
}

/**
 * Label left, value right in a larger style.
 */
@Composable
private fun StatRow(labelRes: Int, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(stringResource(labelRes), style = MaterialTheme.typography.bodyLarge)
        Text(value, style = MaterialTheme.typography.titleMedium)
    }
}
