/*
 * Lists the saved routes, opens one in the plan, deletes one after confirmation and, when a server
 * is linked, pulls routes from the server. The list is a repository flow collected as Compose
 * state, so it starts empty and redraws on every emission. The pull's progress flag and result
 * message are two remembered states passed as objects to pullRoutesAndReport. Deleting takes two
 * steps: the delete button only records the route in toDelete, which brings up the confirmation
 * dialog, and only confirming launches the repository delete.
 */
package com.norlelin.camino.ui.plan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norlelin.camino.R
import com.norlelin.camino.data.SavedRoute
import com.norlelin.camino.data.SavedRouteRepository
import com.norlelin.camino.ui.ConfirmDialog
import com.norlelin.camino.ui.ScreenScaffold
import com.norlelin.camino.ui.format.formatDistance
import com.norlelin.camino.ui.format.formatElevation
import com.norlelin.camino.ui.pullRoutesAndReport
import kotlinx.coroutines.launch

/** Parcours enregistrés : les rouvrir dans le plan, les supprimer, récupérer ceux du serveur. */
@Composable
fun SavedRoutesScreen(
    repository: SavedRouteRepository,
    plan: PlanViewModel,
    isServerLinked: Boolean,
    onOpened: () -> Unit,
    onBack: () -> Unit,
) {
    // Read here during composition because the click lambdas run outside composition and cannot
    // read LocalContext themselves.
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so a
    // load or delete still running at that moment does not finish.
    val scope = rememberCoroutineScope()
    // With emptyList as the initial value, the empty-list text shows until the repository's first
    // emission arrives.
    val routes by repository.observeAll().collectAsState(initial = emptyList())
    // Kept as a MutableState object rather than a delegated var so pullRoutesAndReport receives
    // the state itself and not a copied Boolean.
    val isPulling = remember { mutableStateOf(false) }
    // The last pull result; null shows no message line.
    val pullMessage = remember { mutableStateOf<String?>(null) }
    // The route waiting for delete confirmation; null means no dialog.
    var toDelete by remember { mutableStateOf<SavedRoute?>(null) }
    ScreenScaffold(title = stringResource(R.string.saved_routes_title), onBack = onBack) {
        if (isServerLinked) {
            // isPulling is set before the coroutine starts, so the button is disabled on the next
            // frame and a quick second tap cannot start a second pull.
            OutlinedButton(
                onClick = {
                    isPulling.value = true
                    scope.launch { pullRoutesAndReport(context, repository, isPulling, pullMessage) }
                },
                enabled = !isPulling.value,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.saved_routes_pull)) }
            // The message stays on screen until the state is replaced, even across later pulls
            // that have not yet reported.
            pullMessage.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        if (routes.isEmpty()) Text(stringResource(R.string.saved_routes_empty))
        routes.forEach { route ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the text column take all width not used by the delete button,
                // making the whole column the tap target for opening the route.
                Column(
                    Modifier.weight(1f).clickable {
                        scope.launch {
                            // If load returns null, nothing happens and the screen stays open.
                            // Otherwise the plan receives the route before onOpened runs, so the
                            // route is already loaded when the view changes.
                            repository.load(route.id)?.let { plan.onRouteLoaded(it); onOpened() }
                        }
                    }.padding(vertical = 8.dp),
                ) {
                    Text(route.name, style = MaterialTheme.typography.titleMedium)
                    // Summary line in the form "profile · distance · ascent", with each value
                    // formatted by the shared formatters.
                    Text(
                        "${stringResource(route.profile.labelRes())} · ${formatDistance(route.distanceMeters)} · ${formatElevation(route.ascentMeters)}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Only marks the route; the actual delete waits for the dialog.
                TextButton(onClick = { toDelete = route }) { Text(stringResource(R.string.saved_routes_delete)) }
            }
            HorizontalDivider()
        }
    }
    // The dialog is composed as long as toDelete is non-null. Dismissing it resets toDelete, and
    // confirming launches the delete by id.
    toDelete?.let { route ->
        ConfirmDialog(
            stringResource(R.string.saved_routes_confirm),
            onConfirm = { scope.launch { repository.delete(route.id) } },
            onDismiss = { toDelete = null },
        )
    }
}
