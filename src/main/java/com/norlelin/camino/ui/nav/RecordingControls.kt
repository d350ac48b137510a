/*
 * Shows the ride-recording buttons for the current recording state and reports taps only through
 * the caller's callbacks, keeping no state of its own. The `when` draws one start button while
 * idle, or a pause-or-resume button next to a stop button while recording or paused. The row
 * changes only when the caller passes a new state after a callback fires.
 */
package com.norlelin.camino.ui.nav

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norlelin.camino.R
import com.norlelin.camino.domain.ride.RecordingState

/**
 * Each callback is tied to exactly one button. onStart shows only in IDLE, onPause only in
 * RECORDING, onResume only in PAUSED, and onStop in both active states.
 */
@Composable
fun RecordingControls(
    state: RecordingState,
    onStart: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each button gets weight 1f, so a lone start button fills the row. Two buttons split what is
    // left after the 8 dp gap, each taking half.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Exactly one branch runs for each state, and there is no else.
        when (state) {
            RecordingState.IDLE -> {
                // The start button takes the theme's error and onError colors, which sets it apart
                // from the neutral buttons in the other states.
                Button(
                    onClick = onStart,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError,
                    ),
                ) {
                    // Icons pass a null contentDescription because the Text next to them already
                    // names the action for accessibility services.
                    Icon(Icons.Filled.FiberManualRecord, contentDescription = null)
                    Text(stringResource(R.string.record_start))
                }
            }
            RecordingState.RECORDING -> {
                OutlinedButton(onClick = onPause, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Filled.Pause, contentDescription = null)
                    Text(stringResource(R.string.record_pause))
                }
                // Stop uses a filled Button and pause an OutlinedButton, so the two actions look
                // different within the same row.
                Button(onClick = onStop, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Filled.Stop, contentDescription = null)
                    Text(stringResource(R.string.record_stop))
                }
            }
            RecordingState.PAUSED -> {
                OutlinedButton(onClick = onResume, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Filled.PlayArrow, contentDescription = null)
                    Text(stringResource(R.string.record_resume))
                }
                // Stop is offered while paused as well, so a recording can end without being
                // resumed first.
                Button(onClick = onStop, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Filled.Stop, contentDescription = null)
                    Text(stringResource(R.string.record_stop))
                }
            }
        }
    }
}
