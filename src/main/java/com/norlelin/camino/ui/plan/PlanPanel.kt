package com.norlelin.camino.ui.plan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.norlelin.camino.R
import com.norlelin.camino.domain.model.PlannedRoute
import com.norlelin.camino.domain.model.RouteProfile
import com.norlelin.camino.ui.ProfileSelectedReference
import com.norlelin.camino.ui.QueryChangedReference
import com.norlelin.camino.ui.SearchSubmittedReference
import com.norlelin.camino.ui.format.formatDistance
import com.norlelin.camino.ui.format.formatDuration
import com.norlelin.camino.ui.format.formatElevation
import com.norlelin.camino.ui.planComputeRoute
import com.norlelin.camino.ui.planPickCancelled
import com.norlelin.camino.ui.planPickOnMapRequested
import com.norlelin.camino.ui.planPlaceSelected
import com.norlelin.camino.ui.planPlanningStarted
import com.norlelin.camino.ui.planReset
import com.norlelin.camino.ui.planReverseRoute
import com.norlelin.camino.ui.planWaypointAdded
import com.norlelin.camino.ui.planWaypointRemoved
import com.norlelin.camino.ui.planPendingMapPointAssigned
import com.norlelin.camino.ui.planPendingMapPointDismissed

/** Premier écran : planifier une sortie, ou ouvrir une trace existante. */
@Composable
fun PlanChoice(viewModel: PlanViewModel, state: PlanUiState, onImportGpx: () -> Unit, modifier: Modifier = Modifier) {
    PanelSurface(modifier) {
        Text(stringResource(R.string.plan_choice_title), style = MaterialTheme.typography.titleLarge)
        Text(stringResource(R.string.plan_choice_hint), style = MaterialTheme.typography.bodyMedium)
        Button(onClick = planPlanningStarted(viewModel), modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.plan_choice_plan))
        }
        OutlinedButton(onClick = onImportGpx, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.plan_import_gpx))
        }
        PlanMessage(state)
    }
}

/** Le message du plan (erreur de calcul, de GPX, de position…) et son détail. */
@Composable
private fun PlanMessage(state: PlanUiState) {
    state.messageRes?.let { res ->
        Text(stringResource(res), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        state.errorDetail?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
    }
}

/**
 * Le panneau de planification : un champ par point avec sa recherche, les profils, le calcul, puis le
 * résumé de l'itinéraire et ses actions. Une trace chargée (GPX, parcours enregistré) n'a que le résumé.
 */
@Composable
fun PlanPanel(
    viewModel: PlanViewModel,
    state: PlanUiState,
    onUseMyLocation: (Long) -> Unit,
    onSave: (PlannedRoute, String) -> Unit,
    onStartNavigation: (PlannedRoute) -> Unit,
    modifier: Modifier = Modifier,
) {
    PanelSurface(modifier) {
        Column(
            Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val route = state.route
            var editing by remember(route) { mutableStateOf(false) }
            if (state.mode == PlanMode.LOADED) {
                Text(stringResource(R.string.plan_loaded_title), style = MaterialTheme.typography.titleMedium)
                route?.name?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            } else if (route != null && !editing) {
                // Once computed, the fields fold away behind the route's points so its summary shows.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(state.resolvedPoints.joinToString(" → ") { it.label }, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    TextButton(onClick = { editing = true }) { Text(stringResource(R.string.plan_change)) }
                }
            } else {
                Text(stringResource(R.string.plan_title), style = MaterialTheme.typography.titleMedium)
                state.waypoints.forEachIndexed { index, field ->
                    WaypointRow(viewModel, state, field, index, onUseMyLocation)
                }
                TextButton(onClick = planWaypointAdded(viewModel)) { Text(stringResource(R.string.plan_add_via)) }
                ProfileChips(state.profile, ProfileSelectedReference(viewModel))
                Button(onClick = planComputeRoute(viewModel), enabled = state.canCompute, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(if (state.computing) R.string.plan_routing else R.string.plan_compute))
                }
            }
            PlanMessage(state)
            if (route != null) RouteSummary(viewModel, route, onSave, onStartNavigation)
        }
    }
}

@Composable
private fun WaypointRow(
    viewModel: PlanViewModel,
    state: PlanUiState,
    field: WaypointField,
    index: Int,
    onUseMyLocation: (Long) -> Unit,
) {
    val isFirst = index == 0
    val isLast = index == state.waypoints.lastIndex
    val search = SearchSubmittedReference(viewModel)
    OutlinedTextField(
        value = field.query,
        onValueChange = { QueryChangedReference(viewModel)(field.id, it) },
        label = {
            Text(stringResource(when { isFirst -> R.string.plan_start_hint; isLast -> R.string.plan_end_hint; else -> R.string.plan_via_hint }))
        },
        singleLine = true,
        trailingIcon = {
            IconButton(onClick = { search(field.id) }) {
                Icon(Icons.Filled.Search, contentDescription = stringResource(R.string.plan_search))
            }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { search(field.id) }),
        modifier = Modifier.fillMaxWidth(),
    )
    if (state.activeWaypointId == field.id) {
        when {
            state.searching -> Text(stringResource(R.string.plan_searching), style = MaterialTheme.typography.bodySmall)
            state.results.isEmpty() && field.query.isNotBlank() && !field.isResolved ->
                Text(stringResource(R.string.plan_no_result), style = MaterialTheme.typography.bodySmall)
            else -> state.results.forEach { place ->
                Column(
                    Modifier.fillMaxWidth()
                        .clickable { planPlaceSelected(viewModel)(field.id, place) }
                        .padding(vertical = 6.dp),
                ) {
                    Text(place.label, style = MaterialTheme.typography.bodyLarge)
                    place.detail?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
    }
    if (state.pickingForWaypointId == field.id) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.plan_picking_banner), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = planPickCancelled(viewModel)) { Text(stringResource(R.string.plan_picking_cancel)) }
        }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        TextButton(onClick = { planPickOnMapRequested(viewModel)(field.id) }) { Text(stringResource(R.string.plan_pick_on_map)) }
        TextButton(onClick = { onUseMyLocation(field.id) }) { Text(stringResource(R.string.plan_use_my_location)) }
        if (!isFirst && !isLast && state.canRemoveWaypoints) {
            IconButton(onClick = { planWaypointRemoved(viewModel)(field.id) }) {
                Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.plan_remove_via))
            }
        }
    }
}

@Composable
private fun ProfileChips(selected: RouteProfile, onSelected: (RouteProfile) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        RouteProfile.entries.forEach { profile ->
            FilterChip(
                selected = profile == selected,
                onClick = { onSelected(profile) },
                label = { Text(stringResource(profile.labelRes())) },
            )
        }
    }
}

@Composable
private fun RouteSummary(
    viewModel: PlanViewModel,
    route: PlannedRoute,
    onSave: (PlannedRoute, String) -> Unit,
    onStartNavigation: (PlannedRoute) -> Unit,
) {
    var naming by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        SummaryValue(R.string.summary_distance, formatDistance(route.distanceMeters))
        SummaryValue(R.string.summary_duration, formatDuration(route.durationSeconds))
        SummaryValue(R.string.summary_ascent, formatElevation(route.ascentMeters))
        SummaryValue(R.string.summary_descent, formatElevation(route.descentMeters))
    }
    Text(stringResource(R.string.summary_elevation_profile), style = MaterialTheme.typography.labelMedium)
    ElevationProfile(route, Modifier.fillMaxWidth())
    SurfaceBar(route.surfaceBreakdown, Modifier.fillMaxWidth())
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedButton(onClick = planReverseRoute(viewModel)) { Text(stringResource(R.string.plan_reverse)) }
        OutlinedButton(onClick = planReset(viewModel)) { Text(stringResource(R.string.plan_reset)) }
        OutlinedButton(onClick = { naming = true }) { Text(stringResource(R.string.saved_routes_save)) }
    }
    Button(onClick = { onStartNavigation(route) }, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.navigation_start))
    }
    if (naming) {
        var name by remember { mutableStateOf(route.name.orEmpty()) }
        AlertDialog(
            onDismissRequest = { naming = false },
            title = { Text(stringResource(R.string.saved_routes_save)) },
            text = {
                OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true, label = { Text(stringResource(R.string.saved_routes_name_hint)) })
            },
            confirmButton = { TextButton(onClick = { naming = false; onSave(route, name) }) { Text(stringResource(R.string.settings_confirm)) } },
            dismissButton = { TextButton(onClick = { naming = false }) { Text(stringResource(R.string.settings_cancel)) } },
        )
    }
}

@Composable
private fun SummaryValue(labelRes: Int, value: String) {
    Column {
        Text(stringResource(labelRes), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.titleMedium)
    }
}

/** Le menu de l'appui long sur la carte : le point devient départ, étape ou arrivée. */
@Composable
fun MapPointRoleDialog(viewModel: PlanViewModel) {
    val assign = planPendingMapPointAssigned(viewModel)
    AlertDialog(
        onDismissRequest = planPendingMapPointDismissed(viewModel),
        title = { Text(stringResource(R.string.plan_point_role_title)) },
        text = {
            Column {
                Text(stringResource(R.string.plan_point_role_hint))
                listOf(
                    MapPointRole.START to R.string.plan_point_role_start,
                    MapPointRole.VIA to R.string.plan_point_role_via,
                    MapPointRole.END to R.string.plan_point_role_end,
                ).forEach { (role, label) ->
                    TextButton(onClick = { assign(role) }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(label)) }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = planPendingMapPointDismissed(viewModel)) { Text(stringResource(R.string.settings_cancel)) } },
    )
}

@Composable
private fun PanelSurface(modifier: Modifier, content: @Composable () -> Unit) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        tonalElevation = 3.dp,
        shadowElevation = 8.dp,
    ) {
        Column(
            Modifier.navigationBarsPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) { content() }
    }
}
