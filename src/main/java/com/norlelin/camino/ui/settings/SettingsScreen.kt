/*
 * Renders every app setting and saves each change immediately. The values shown come from the
 * settings parameter. Every change goes through the local edit helper, which launches a repository
 * update with a transform that copies the old settings with one field changed. The screen reflects
 * a change only once the caller passes new settings back. The update view model supplies a
 * checking flag and one-off messages shown in a snackbar. Small private composables lay out
 * section headings, label/value rows, switches, chip choices and tappable links, and clearing the
 * ride history is guarded by a confirmation dialog.
 */
package com.norlelin.camino.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norlelin.camino.BuildConfig
import com.norlelin.camino.R
import com.norlelin.camino.data.RideRepository
import com.norlelin.camino.data.settings.SettingsRepository
import com.norlelin.camino.domain.model.HistoryRetention
import com.norlelin.camino.domain.model.MapViewMode
import com.norlelin.camino.domain.model.RouteProfile
import com.norlelin.camino.domain.model.ScreenWakeDuration
import com.norlelin.camino.domain.model.Settings
import com.norlelin.camino.domain.model.ThemeMode
import com.norlelin.camino.domain.model.TrackingPrecision
import com.norlelin.camino.domain.model.VoiceMode
import com.norlelin.camino.domain.model.WakeDistance
import com.norlelin.camino.ui.ConfirmDialog
import com.norlelin.camino.ui.Screen
import com.norlelin.camino.ui.ScreenScaffold
import com.norlelin.camino.ui.plan.labelRes
import com.norlelin.camino.ui.update.UpdateViewModel
import kotlinx.coroutines.launch

/** Tous les réglages, chacun enregistré dès qu'il change ; et les écrans qui s'y rattachent. */
@Composable
fun SettingsScreen(
    settings: Settings,
    settingsRepository: SettingsRepository,
    updates: UpdateViewModel,
    onOpen: (Screen) -> Unit,
    onBack: () -> Unit,
) {
    // Captured during composition for use in the snackbar effect and in the clear-history confirm
    // handler, which run outside composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the same host survives recomposition; it is handed to ScreenScaffold, which
    // displays the snackbars.
    val snackbar = remember { SnackbarHostState() }
    val update by updates.uiState.collectAsState()
    // True while the clear-history confirmation dialog is shown.
    var confirmClear by remember { mutableStateOf(false) }
    // Each call launches its own coroutine and passes a transform rather than a full Settings
    // value, so a caller names only the field it changes. A slider drag calls this once per value
    // change.
    fun edit(transform: (Settings) -> Settings) {
        scope.launch { settingsRepository.update(transform) }
    }
    // Keyed on the message resource id, so the effect restarts when the id changes. showSnackbar
    // suspends until the snackbar is dismissed, and only then is the message acknowledged through
    // onMessageShown.
    LaunchedEffect(update.messageRes) {
        update.messageRes?.let {
            // context.getString is used because stringResource is composable and cannot be called
            // inside this coroutine.
            snackbar.showSnackbar(context.getString(it))
            updates.onMessageShown()
        }
    }

    ScreenScaffold(title = stringResource(R.string.settings_title), onBack = onBack, snackbar = snackbar) {
        Section(R.string.settings_section_appearance)
        // Each Choice gets the enum entries as options and a label lambda. The when over ThemeMode
        // covers every entry, so it needs no else branch.
        Choice(R.string.settings_theme, ThemeMode.entries, settings.themeMode, { edit { s -> s.copy(themeMode = it) } }) {
            stringResource(when (it) { ThemeMode.LIGHT -> R.string.settings_theme_light; ThemeMode.DARK -> R.string.settings_theme_dark; ThemeMode.SYSTEM -> R.string.settings_theme_system })
        }
        Choice(R.string.settings_map_view_mode, MapViewMode.entries, settings.mapViewMode, { edit { s -> s.copy(mapViewMode = it) } }) { stringResource(it.labelRes()) }
        Toggle(R.string.settings_slope_colors, settings.showSlopeColors, R.string.settings_slope_colors_detail) { edit { s -> s.copy(showSlopeColors = it) } }

        Section(R.string.settings_section_screen)
        // Formatted with the default locale, so a scale of 1.2 reads "×1.2", or "×1,2" under a
        // French locale.
        Label(R.string.settings_text_scale, "×%.1f".format(settings.navigationTextScale))
        // steps = 7 adds seven stops between the two ends, giving nine positions 0.1 apart: 0.8,
        // 0.9, … 1.6.
        Slider(value = settings.navigationTextScale, onValueChange = { edit { s -> s.copy(navigationTextScale = it) } }, valueRange = 0.8f..1.6f, steps = 7)
        Choice(R.string.settings_wake_distance, WakeDistance.entries, settings.wakeDistance, { edit { s -> s.copy(wakeDistance = it) } }) { stringResource(R.string.settings_meters, it.meters) }
        Choice(R.string.settings_wake_duration, ScreenWakeDuration.entries, settings.screenWakeDuration, { edit { s -> s.copy(screenWakeDuration = it) } }) { stringResource(R.string.settings_seconds, it.seconds) }
        Toggle(R.string.settings_swap_bars, settings.swapNavigationBars, R.string.settings_swap_bars_desc) { edit { s -> s.copy(swapNavigationBars = it) } }
        Toggle(R.string.settings_show_battery, settings.showBatteryLevel) { edit { s -> s.copy(showBatteryLevel = it) } }
        // A negative brightness means "follow the system", so the switch is on when the value is
        // below zero. Turning it on stores -1. Turning it off stores a fixed 0.7.
        Toggle(R.string.settings_brightness_system, settings.navigationBrightness < 0f) { edit { s -> s.copy(navigationBrightness = if (it) -1f else 0.7f) } }
        // The manual slider appears only for a fixed brightness. It uses the Slider default range
        // of 0 to 1, and the label truncates, so 0.7 shows "70 %" and 0.705 also shows "70 %".
        if (settings.navigationBrightness >= 0f) {
            Label(R.string.settings_brightness, "${(settings.navigationBrightness * 100).toInt()} %")
            Slider(value = settings.navigationBrightness, onValueChange = { edit { s -> s.copy(navigationBrightness = it) } })
        }
        Toggle(R.string.settings_always_on, settings.keepScreenAlwaysOn, R.string.settings_always_on_desc) { edit { s -> s.copy(keepScreenAlwaysOn = it) } }

        Section(R.string.settings_section_navigation)
        Choice(R.string.settings_voice_mode, VoiceMode.entries, settings.voiceMode, { edit { s -> s.copy(voiceMode = it) } }) {
            stringResource(when (it) { VoiceMode.VOICE -> R.string.settings_voice_voice; VoiceMode.VIBRATION_ONLY -> R.string.settings_voice_vibration; VoiceMode.SILENT -> R.string.settings_voice_silent })
        }
        Toggle(R.string.settings_vibrate, settings.vibrateOnManeuver) { edit { s -> s.copy(vibrateOnManeuver = it) } }
        Choice(R.string.settings_default_profile, RouteProfile.entries, settings.defaultProfile, { edit { s -> s.copy(defaultProfile = it) } }) { stringResource(it.labelRes()) }
        Toggle(R.string.settings_auto_record, settings.autoStartRecording, R.string.settings_auto_record_detail) { edit { s -> s.copy(autoStartRecording = it) } }
        Toggle(R.string.settings_auto_pause, settings.autoPauseEnabled) { edit { s -> s.copy(autoPauseEnabled = it) } }
        // Hiding the delay chips while auto-pause is off keeps autoPauseAfterSeconds stored
        // unchanged.
        if (settings.autoPauseEnabled) {
            // The options are seconds. A stored value outside this list leaves no chip selected.
            // For the labels, 30 reads as 30 seconds, and 60, 120 and 300 read as 1, 2 and 5
            // minutes through integer division by 60.
            Choice(R.string.settings_auto_pause_delay, listOf(30, 60, 120, 300), settings.autoPauseAfterSeconds, { edit { s -> s.copy(autoPauseAfterSeconds = it) } }) {
                if (it < 60) stringResource(R.string.settings_seconds, it) else stringResource(R.string.settings_minutes, it / 60)
            }
        }
        Toggle(R.string.settings_battery_saver, settings.batterySaverEnabled, R.string.settings_battery_saver_desc) { edit { s -> s.copy(batterySaverEnabled = it) } }

        Section(R.string.settings_section_privacy)
        Choice(R.string.settings_tracking_precision, TrackingPrecision.entries, settings.trackingPrecision, { edit { s -> s.copy(trackingPrecision = it) } }) {
            stringResource(when (it) { TrackingPrecision.HIGH -> R.string.settings_precision_high; TrackingPrecision.BALANCED -> R.string.settings_precision_balanced; TrackingPrecision.LOW -> R.string.settings_precision_low })
        }
        Choice(R.string.settings_retention, HistoryRetention.entries, settings.historyRetention, { edit { s -> s.copy(historyRetention = it) } }) {
            // A null months value stands for keeping the history forever and takes the separate
            // label.
            it.months?.let { months -> stringResource(R.string.settings_retention_months, months) } ?: stringResource(R.string.settings_retention_forever)
        }

        Section(R.string.settings_section_data)
        Toggle(R.string.settings_auto_export, settings.autoExportGpx) { edit { s -> s.copy(autoExportGpx = it) } }
        Toggle(R.string.sync_auto, settings.autoSyncRides, R.string.sync_auto_detail) { edit { s -> s.copy(autoSyncRides = it) } }
        Link(R.string.offline_manage, R.string.offline_manage_detail) { onOpen(Screen.OFFLINE) }
        Link(R.string.saved_routes_title) { onOpen(Screen.SAVED_ROUTES) }
        // Once linked, the link reads as account management and has no detail line. Otherwise it
        // invites connecting and shows the connect detail.
        Link(if (settings.isServerLinked) R.string.sync_manage else R.string.sync_connect_title, if (settings.isServerLinked) null else R.string.sync_connect_detail) { onOpen(Screen.SYNC) }
        // Only raises the confirmation flag; nothing is deleted here.
        Link(R.string.settings_clear_history) { confirmClear = true }

        Section(R.string.settings_section_about)
        Link(R.string.changelog_title, R.string.changelog_detail) { onOpen(Screen.CHANGELOG) }
        // The title switches to the checking label while a check runs. The link stays clickable
        // throughout, and each click goes straight to onCheckRequested.
        Link(if (update.isChecking) R.string.update_checking else R.string.update_check, R.string.update_check_detail, updates::onCheckRequested)
        // Version name taken from the generated BuildConfig.
        Text(stringResource(R.string.settings_version, BuildConfig.VERSION_NAME), style = MaterialTheme.typography.bodySmall)
    }
    // On confirm, a RideRepository is created from the context and deleteAll is launched in the
    // screen scope. Dismissing clears the flag.
    if (confirmClear) {
        ConfirmDialog(
            stringResource(R.string.settings_clear_history_confirm),
            onConfirm = { scope.launch { RideRepository(context).deleteAll() } },
            onDismiss = { confirmClear = false },
        )
    }
}

/**
 * Section heading in the primary color, with top padding to separate groups.
 */
@Composable
private fun Section(titleRes: Int) {
    Text(stringResource(titleRes), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = 8.dp))
}

/**
 * Title on the left and its current value pushed to the right by SpaceBetween.
 */
@Composable
private fun Label(titleRes: Int, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(stringResource(titleRes), style = MaterialTheme.typography.bodyLarge)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Both a tap on the row and the Switch itself call onChange. The row passes !checked, and the
 * Switch passes its new state, so both give the same value. The optional detail appears as a
 * second, dimmer line.
 */
@Composable
private fun Toggle(titleRes: Int, checked: Boolean, detailRes: Int? = null, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(stringResource(titleRes), style = MaterialTheme.typography.bodyLarge)
            detailRes?.let { Text(stringResource(it), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Generic over the option type. A chip is selected when its option equals selected, and label is
 * composable so it can call stringResource for each option.
 */
@Composable
private fun <T> Choice(titleRes: Int, options: List<T>, selected: T, onSelect: (T) -> Unit, label: @Composable (T) -> String) {
    Text(stringResource(titleRes), style = MaterialTheme.typography.bodyLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(label(option)) })
        }
    }
}

/**
 * Full-width tappable entry with an optional detail line, used for navigation and one-shot
 * actions.
 */
@Composable
private fun Link(titleRes: Int, detailRes: Int? = null, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp)) {
        Text(stringResource(titleRes), style = MaterialTheme.typography.bodyLarge)
        detailRes?.let { Text(stringResource(it), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}
