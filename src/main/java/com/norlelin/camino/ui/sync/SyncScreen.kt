/*
 * Shows one of three views of the sync account: the linked account with send, auto-sync and logout
 * controls; a waiting notice after registration until approval; or the login/registration form.
 * Status and form fields come from the view model's ui state and settings flows. User actions go
 * back to the view model's handlers, except the auto-sync switch, which writes straight to the
 * settings repository. Linked status is checked first, so a linked account never shows the
 * approval notice or the form. Any error in the state is displayed under whichever view is active.
 */
package com.norlelin.camino.ui.sync

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.foundation.text.KeyboardOptions
import com.norlelin.camino.R
import com.norlelin.camino.data.settings.SettingsRepository
import com.norlelin.camino.ui.ScreenScaffold
import kotlinx.coroutines.launch

/** Compte et synchronisation : connexion ou inscription, attente de validation, envoi des sorties. */
@Composable
fun SyncScreen(viewModel: SyncViewModel, settingsRepository: SettingsRepository, onBack: () -> Unit) {
    // Form fields, busy flag, counts and messages.
    val state by viewModel.uiState.collectAsState()
    // Linked status, account name, server URL and the auto-sync flag come from settings, not from
    // the ui state.
    val settings by viewModel.settings.collectAsState()
    // Used only for the auto-sync switch, which bypasses the view model.
    val scope = rememberCoroutineScope()
    ScreenScaffold(title = stringResource(R.string.sync_title), onBack = onBack) {
        when {
            // Branch order matters: a linked account wins over awaitingApproval, and the form
            // appears only when neither holds.
            settings.isServerLinked -> {
                Text(stringResource(R.string.sync_connected_as, settings.serverAccountName), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.sync_server_label, settings.serverUrl), style = MaterialTheme.typography.bodySmall)
                Text(
                    if (state.unsyncedCount > 0) stringResource(R.string.sync_pending, state.unsyncedCount)
                    else stringResource(R.string.sync_all_sent),
                )
                // Disabled while any request is busy, with the label switching to the running text
                // meanwhile.
                Button(onClick = viewModel::onSyncNow, enabled = !state.isBusy, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(if (state.isBusy) R.string.sync_running else R.string.sync_now))
                }
                // The success string is formatted with the uploaded count, and 0 stands in when
                // the count is null.
                state.successMessageRes?.let { Text(stringResource(it, state.uploadedCount ?: 0)) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
                        Text(stringResource(R.string.sync_auto))
                        Text(stringResource(R.string.sync_auto_detail), style = MaterialTheme.typography.bodySmall)
                    }
                    // Writes autoSyncRides directly through the settings repository. The switch
                    // follows the settings flow, so it flips once the update is emitted back.
                    Switch(
                        checked = settings.autoSyncRides,
                        onCheckedChange = { on -> scope.launch { settingsRepository.update { it.copy(autoSyncRides = on) } } },
                    )
                }
                // Disabled while busy, so logout cannot start during a sync.
                OutlinedButton(onClick = viewModel::onLogout, enabled = !state.isBusy, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.sync_logout))
                }
            }
            state.awaitingApproval -> {
                Text(stringResource(R.string.sync_pending_title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.sync_pending_detail))
                // Leaves the waiting view through the view model; the form appears when the view
                // model's state changes.
                TextButton(onClick = viewModel::onLeaveApprovalWait) { Text(stringResource(R.string.sync_pending_back)) }
            }
            else -> AccountForm(viewModel, state)
        }
        // Composed after the when, so the error and its optional detail show under any of the
        // three views.
        state.errorMessageRes?.let { res ->
            Text(stringResource(res), color = MaterialTheme.colorScheme.error)
            state.errorDetail?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

@Composable
private fun AccountForm(viewModel: SyncViewModel, state: SyncUiState) {
    // Evaluated only on first composition because remember has no key. With an empty URL the
    // editable field shows at once; with a saved URL a read-only line and a change button appear
    // instead. Later URL edits do not bring back the read-only line.
    var changingServer by remember { mutableStateOf(state.serverUrl.isBlank()) }
    // Purely local display state; the view model never sees it.
    var showPassword by remember { mutableStateOf(false) }
    Text(stringResource(R.string.sync_connect_title), style = MaterialTheme.typography.titleMedium)
    Text(stringResource(R.string.sync_connect_detail), style = MaterialTheme.typography.bodySmall)
    // The selected tab is the enum ordinal, so the tabs must stay in the order LOGIN, REGISTER
    // declared in SyncFormMode.
    TabRow(selectedTabIndex = state.mode.ordinal) {
        Tab(selected = state.mode == SyncFormMode.LOGIN, onClick = { viewModel.onModeChanged(SyncFormMode.LOGIN) }, text = { Text(stringResource(R.string.sync_login)) })
        Tab(selected = state.mode == SyncFormMode.REGISTER, onClick = { viewModel.onModeChanged(SyncFormMode.REGISTER) }, text = { Text(stringResource(R.string.sync_register)) })
    }
    if (changingServer) {
        OutlinedTextField(
            value = state.serverUrl,
            onValueChange = viewModel::onServerUrlChanged,
            label = { Text(stringResource(R.string.sync_server_url)) },
            placeholder = { Text(stringResource(R.string.sync_server_url_hint)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.fillMaxWidth(),
        )
    } else {
        // Read-only server line; tapping change switches this form instance to the editable field
        // for the rest of its life.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.sync_server_label, state.serverUrl), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { changingServer = true }) { Text(stringResource(R.string.sync_server_change)) }
        }
    }
    // The URL is trimmed before the check, so leading spaces still trigger the notice about a
    // plain http address.
    if (state.serverUrl.trim().startsWith("http://")) {
        Text(stringResource(R.string.sync_https_notice), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    OutlinedTextField(
        value = state.email,
        onValueChange = viewModel::onEmailChanged,
        label = { Text(stringResource(R.string.sync_email)) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        modifier = Modifier.fillMaxWidth(),
    )
    // Masked unless showPassword is on; the text stays in the ui state either way.
    OutlinedTextField(
        value = state.password,
        onValueChange = viewModel::onPasswordChanged,
        label = { Text(stringResource(R.string.sync_password)) },
        singleLine = true,
        visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            IconButton(onClick = { showPassword = !showPassword }) {
                // The icon and its description show the action a tap performs: hide when visible,
                // show when masked.
                Icon(
                    if (showPassword) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                    contentDescription = stringResource(if (showPassword) R.string.sync_password_hide else R.string.sync_password_show),
                )
            }
        },
        modifier = Modifier.fillMaxWidth(),
    )
    // The display name field and the registration hint appear only on the register tab.
    if (state.mode == SyncFormMode.REGISTER) {
        OutlinedTextField(
            value = state.displayName,
            onValueChange = viewModel::onDisplayNameChanged,
            label = { Text(stringResource(R.string.sync_display_name)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Text(stringResource(R.string.sync_register_hint), style = MaterialTheme.typography.bodySmall)
    }
    // One button dispatches to login or register according to the current tab, and it is disabled
    // while a request is busy.
    Button(
        onClick = if (state.mode == SyncFormMode.LOGIN) viewModel::onLogin else viewModel::onRegister,
        enabled = !state.isBusy,
        modifier = Modifier.fillMaxWidth(),
    ) { Text(stringResource(if (state.mode == SyncFormMode.LOGIN) R.string.sync_login else R.string.sync_register)) }
}
