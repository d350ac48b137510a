/*
 * Renders a full-screen, scrollable changelog built from the CHANGELOG list, one padded block per
 * release. ChangelogScreen compares each release's version string with the build's VERSION_NAME
 * and passes that flag to ReleaseBlock. ReleaseBlock draws the version heading, a small "current"
 * badge when the flag is set, and one bulleted row per change line. Back navigation goes to the
 * caller through onBack, and the only state held here is the scroll position.
 */
package com.norlelin.camino.ui.about

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norlelin.camino.BuildConfig
import com.norlelin.camino.R

/**
 * TopAppBar is experimental Material3 API, so this opt-in is required for the screen to compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChangelogScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier is applied to the Scaffold, and fillMaxSize is always added on top of
    // it.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.changelog_title), style = MaterialTheme.typography.titleLarge) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.history_back),
                        )
                    }
                },
            )
        },
    ) { inner ->
        val currentName = BuildConfig.VERSION_NAME
        // The inner padding is applied before verticalScroll, so the scroll viewport starts below
        // the top bar and content never slides under it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState()),
        ) {
            // Entries render in list order, so CHANGELOG must stay newest first. The Column
            // scrolls, so entries past the screen height stay reachable.
            CHANGELOG.forEachIndexed { index, release ->
                ReleaseBlock(
                    release = release,
                    isCurrent = release.version == currentName,
                )
                // Dividers go only between entries. With three releases, indices 0 and 1 get one
                // and index 2 does not, and an empty list draws nothing.
                if (index < CHANGELOG.lastIndex) {
                    HorizontalDivider()
                }
            }
        }
    }
}

/**
 * Lays out one release as a heading row followed by its change lines, using fixed 16dp horizontal
 * and 14dp vertical padding.
 */
@Composable
private fun ReleaseBlock(release: ReleaseNotes, isCurrent: Boolean) {
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row {
            Text(
                text = release.version,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
            )
            // The match is exact string equality, so a version that differs from VERSION_NAME by
            // any suffix shows no badge. If duplicate entries match, each of them gets one.
            if (isCurrent) {
                Surface(
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.primaryContainer,
                    modifier = Modifier.padding(start = 8.dp),
                ) {
                    Text(
                        text = stringResource(R.string.changelog_current),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
            }
        }
        // A release with an empty changes list renders only its heading row.
        release.changes.forEach { line ->
            Row(modifier = Modifier.padding(top = 8.dp)) {
                Text(
                    text = "•",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Padding comes before fillMaxWidth, so long change text wraps in the width left
                // beside the bullet instead of running under it.
                Text(
                    text = line,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .fillMaxWidth(),
                )
            }
        }
    }
}
