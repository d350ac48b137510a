/*
 * Shows a dismissible update banner that slides in while a version is offered and out when the
 * caller passes null. Three inputs pick its state. A permission request ranks first, then a failed
 * download with a browser fallback, then the plain install offer. The title, the detail text and
 * the main button all follow that same ranking. Only the plain offer closes itself after a
 * timeout, and nothing can be tapped while a download runs.
 */
package com.norlelin.camino.ui.update

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norlelin.camino.R
import com.norlelin.camino.data.update.AvailableVersion
import com.norlelin.camino.ui.Motion
import com.norlelin.camino.ui.rememberLastNonNull
import kotlinx.coroutines.delay

/**
 * Lifetime of the plain offer: 12,000 ms, so 12 seconds.
 */
private const val VISIBLE_MILLIS = 12_000L

@Composable
fun UpdateBanner(
    version: AvailableVersion?,
    isDownloading: Boolean,
    needsInstallPermission: Boolean,
    fallbackUrl: String?,
    onInstall: () -> Unit,
    onGrantPermission: () -> Unit,
    onOpenDownloadPage: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // True while the user owes an answer, either granting the install permission or opening the
    // download page. Either state cancels the auto-dismiss.
    val waitsForAnswer = needsInstallPermission || fallbackUrl != null

    // All three values are keys, so a change to any of them cancels the pending delay and restarts
    // the effect. For example, if the user taps install 5 seconds in, isDownloading turns true,
    // the running delay is cancelled, and the restarted effect skips the timer.
    LaunchedEffect(version, isDownloading, waitsForAnswer) {
        // Only the plain "new version" offer expires on its own. Anything
        // waiting on the user (a permission grant, a browser hand-off) stays
        // until they deal with it.
        if (version != null && !isDownloading && !waitsForAnswer) {
            delay(VISIBLE_MILLIS)
            // This only asks the caller to dismiss. The banner disappears once the caller passes a
            // null version.
            onDismiss()
        }
    }

    // Keep the last version so the text stays filled while the banner animates out
    val shown = rememberLastNonNull(version)

    // Visibility follows the live version, but the content below reads shown. The text stays
    // filled while the exit animation runs after version turns null.
    AnimatedVisibility(
        visible = version != null,
        modifier = modifier,
        enter = Motion.topBarEnter,
        exit = Motion.topBarExit,
    ) {
        Surface(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
            tonalElevation = 0.dp,
            shadowElevation = 6.dp,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Default.Download,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                    )
                    Column(
                        modifier = Modifier.weight(1f).padding(start = 12.dp),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.spacedBy(1.dp),
                    ) {
                        // In the title, a permission request outranks a fallback URL.
                        // isDownloading is ignored here, so a download keeps whichever title the
                        // other flags select.
                        Text(
                            text =
                                stringResource(
                                    when {
                                        needsInstallPermission -> R.string.update_permission_title
                                        fallbackUrl != null -> R.string.update_failed_title
                                        else -> R.string.update_available
                                    },
                                ),
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The detail text checks isDownloading first. With isDownloading and
                        // needsInstallPermission both true, the title reads as the permission
                        // title while this line reads as downloading.
                        Text(
                            text =
                                when {
                                    isDownloading -> {
                                        stringResource(R.string.update_downloading)
                                    }

                                    needsInstallPermission -> {
                                        stringResource(R.string.update_permission_detail)
                                    }

                                    fallbackUrl != null -> {
                                        stringResource(
                                            R.string.update_failed_detail,
                                        )
                                    }

                                    else ->
                                        stringResource(
                                            R.string.update_version,
                                            shown?.versionName.orEmpty(),
                                        )
                                },
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = if (waitsForAnswer) 3 else 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The spinner sits at the end of the header row, after the weighted text
                    // column.
                    if (isDownloading) {
                        CircularProgressIndicator(
                            modifier = Modifier.padding(start = 12.dp).size(20.dp),
                            strokeWidth = 2.dp,
                        )
                    }
                }

                // The whole button row is left out during a download. The user can neither cancel
                // nor start a second action until it ends.
                if (!isDownloading) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Cancel uses the same onDismiss as the timeout, so both paths close the
                        // banner the same way.
                        TextButton(onClick = onDismiss) {
                            Text(text = stringResource(android.R.string.cancel), maxLines = 1)
                        }
                        // The action uses the same ranking as the title and the button label, so
                        // the button always does what its label and the title describe.
                        Button(
                            onClick =
                                when {
                                    needsInstallPermission -> onGrantPermission
                                    fallbackUrl != null -> onOpenDownloadPage
                                    else -> onInstall
                                },
                            modifier = Modifier.padding(start = 8.dp),
                        ) {
                            Text(
                                text =
                                    stringResource(
                                        when {
                                            needsInstallPermission -> R.string.update_permission_open
                                            fallbackUrl != null -> R.string.update_open_browser
                                            else -> R.string.update_install
                                        },
                                    ),
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}
