package com.norlelin.camino.ui.plan

import android.content.ContentResolver
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norlelin.camino.R
import com.norlelin.camino.data.RouteRepository
import com.norlelin.camino.data.gpx.GpxException
import com.norlelin.camino.data.location.LocationClient
import com.norlelin.camino.data.remote.OrsException
import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.Place
import com.norlelin.camino.domain.model.PlannedRoute
import com.norlelin.camino.domain.model.RouteProfile
import com.norlelin.camino.domain.model.Settings
import com.norlelin.camino.domain.navigation.RouteStepGenerator
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Pilote la planification d'un itinéraire : saisie des points, recherche
 * de lieux, choix éventuel sur la carte, calcul via ORS, gestion d'erreur.
 *
 * État exposé en [StateFlow] de [PlanUiState].
 */
class PlanViewModel(
    private val repository: RouteRepository = RouteRepository(),
    /** Libellé donné au lieu « ma position ». */
    private val currentLocationLabel: String = "Ma position",
    /** Profil d'un brouillon neuf : celui des réglages ([Settings.defaultProfile]). */
    private val defaultProfile: () -> RouteProfile = { RouteProfile.DEFAULT },
) : ViewModel() {

    private val _uiState = MutableStateFlow(PlanUiState(profile = defaultProfile()))

    /** État observé par l'écran. */
    val uiState: StateFlow<PlanUiState> = _uiState.asStateFlow()

    /** Identifiant attribué au prochain point intermédiaire ajouté. */
    private var nextWaypointId = 2L

    /** Job de la recherche en cours, annulé à la recherche suivante. */
    private var searchJob: Job? = null

    /** Job du calcul d'itinéraire en cours. */
    private var routeJob: Job? = null

    init {
        if (!repository.hasApiKey) {
            // Without an API key, the message is shown from the start. The view model itself is
            // still usable.
            _uiState.update { it.copy(messageRes = R.string.error_missing_api_key) }
        }
    }

    /** Bascule le profil ; un itinéraire existant est invalidé. */
    fun onProfileSelected(profile: RouteProfile) {
        // Selecting the same profile again does nothing, so the current route is kept.
        if (profile == _uiState.value.profile) return
        // A route computed with another profile no longer matches, so it is cleared.
        _uiState.update { it.copy(profile = profile, route = null) }
    }

    /** Met à jour la saisie d'un point et active la recherche pour ce champ. */
    fun onQueryChanged(waypointId: Long, query: String) {
        // A search still running is for the old text, so its results are dropped.
        searchJob?.cancel()
        _uiState.update { state ->
            state.copy(
                waypoints = state.waypoints.map {
                    // Editing the text drops the resolved place, so the field counts as unresolved
                    // until a new place is chosen.
                    if (it.id == waypointId) it.copy(query = query, place = null) else it
                },
                activeWaypointId = waypointId,
                results = emptyList(),
                searching = false,
                messageRes = null,
                errorDetail = null,
            )
        }
    }

    /** Lance la recherche pour le dernier texte saisi dans le point [waypointId]. */
    fun onSearchSubmitted(waypointId: Long) {
        val waypoint = _uiState.value.waypoints.firstOrNull { it.id == waypointId } ?: return
        val query = waypoint.query.trim()
        if (query.isEmpty()) return

        // A new search cancels the previous one so that late results from an older query cannot
        // overwrite the list for the current one.
        searchJob?.cancel()
        _uiState.update {
            it.copy(
                activeWaypointId = waypointId,
                results = emptyList(),
                searching = true,
                messageRes = null,
                errorDetail = null,
            )
        }
        searchJob = viewModelScope.launch {
            try {
                // The first resolved point, if any, biases the search; with no resolved point the
                // search runs without focus.
                val focus = _uiState.value.resolvedPoints.firstOrNull()?.point
                val results = repository.searchPlaces(query, focus = focus)
                // Results land in whatever state exists when they arrive, not in the state
                // captured before the search started.
                _uiState.update { it.copy(searching = false, results = results) }
            } catch (error: OrsException) {
                _uiState.update {
                    it.copy(
                        searching = false,
                        messageRes = error.kind.toMessageRes(),
                        errorDetail = error.detail,
                    )
                }
            }
        }
    }

    /** Choisit un lieu dans les résultats pour le point [waypointId]. */
    fun onPlaceSelected(waypointId: Long, place: Place) {
        _uiState.update { state ->
            state.copy(
                waypoints = state.waypoints.map {
                    if (it.id == waypointId) it.copy(query = place.label, place = place) else it
                },
                activeWaypointId = null,
                results = emptyList(),
                route = null,
            )
        }
    }

    /** Demande le choix du point [waypointId] directement sur la carte. */
    fun onPickOnMapRequested(waypointId: Long) {
        _uiState.update { state ->
            state.copy(
                activeWaypointId = null,
                results = emptyList(),
                pickingForWaypointId = waypointId.takeIf {
                    // Asking again for the waypoint already being picked turns picking mode off,
                    // so the button acts as a toggle.
                    state.pickingForWaypointId != waypointId
                },
                messageRes = null,
                errorDetail = null,
            )
        }
    }

    /** Annule le mode « choisir sur la carte ». */
    fun onPickCancelled() {
        _uiState.update { it.copy(pickingForWaypointId = null) }
    }

    /** Enregistre le point tapé sur la carte. */
    fun onMapTapped(point: GeoPoint) {
        val targetId = _uiState.value.pickingForWaypointId ?: return
        val place = Place(label = point.toShortLabel(), point = point)
        _uiState.update { state ->
            state.copy(
                waypoints = state.waypoints.map {
                    if (it.id == targetId) it.copy(query = place.label, place = place) else it
                },
                pickingForWaypointId = null,
                route = null,
            )
        }
    }

    /** Ajoute un point intermédiaire vide juste avant l'arrivée. */
    fun onWaypointAdded() {
        _uiState.update { state ->
            val waypoint = WaypointField(id = nextWaypointId++)
            state.copy(
                waypoints = state.waypoints.toMutableList().apply {
                    // The new field goes before the last one, which is the arrival. On an empty
                    // list, the index is coerced to 0.
                    add((size - 1).coerceAtLeast(0), waypoint)
                },
                route = null,
            )
        }
    }

    /** Supprime le point [waypointId] si la liste le permet. */
    fun onWaypointRemoved(waypointId: Long) {
        _uiState.update { state ->
            if (!state.canRemoveWaypoints) return@update state
            state.copy(
                waypoints = state.waypoints.filterNot { it.id == waypointId },
                activeWaypointId = null,
                results = emptyList(),
                pickingForWaypointId = state.pickingForWaypointId.takeIf {
                    it != waypointId
                },
                route = null,
            )
        }
    }

    /** Lance le calcul via ORS pour le profil et les points résolus. */
    fun onComputeRoute() {
        val state = _uiState.value
        val points = state.resolvedPoints.map { it.point }
        // At least two resolved points are required, and unresolved fields are ignored.
        if (points.size < 2) {
            _uiState.update { it.copy(messageRes = R.string.error_need_two_points) }
            return
        }

        // A new computation replaces the previous one, so only the latest result can set the
        // route.
        routeJob?.cancel()
        _uiState.update {
            it.copy(
                activeWaypointId = null,
                results = emptyList(),
                computing = true,
                messageRes = null,
                errorDetail = null,
            )
        }
        routeJob = viewModelScope.launch {
            try {
                // The profile comes from the snapshot taken before launch, so it is the profile
                // that was active when the user asked for the route.
                val route = repository.planRoute(state.profile, points)
                _uiState.update { it.copy(computing = false, route = route) }
            } catch (error: OrsException) {
                _uiState.update {
                    it.copy(
                        computing = false,
                        route = null,
                        messageRes = error.kind.toMessageRes(),
                        errorDetail = error.detail,
                    )
                }
            }
        }
    }

    /**
     * Importe une trace GPX choisie par l'utilisateur avec le profil actuel,
     * puis la charge comme itinéraire.
     */
    fun onGpxSelected(resolver: ContentResolver, uri: Uri) {
        // Any computation in progress is cancelled so that its result cannot replace the imported
        // trace.
        routeJob?.cancel()
        _uiState.update { it.copy(computing = true, messageRes = null, errorDetail = null) }
        routeJob = viewModelScope.launch {
            try {
                // The current profile is passed to the import. Once loaded, the route's own
                // profile is what gets displayed.
                val profile = _uiState.value.profile
                val route = repository.importGpx(resolver, uri, profile)
                onRouteLoaded(route)
            } catch (error: GpxException) {
                _uiState.update {
                    it.copy(
                        computing = false,
                        route = null,
                        messageRes = error.kind.toMessageRes(),
                        errorDetail = null,
                    )
                }
            }
        }
    }

    /** Passe en mode planification ; les points déjà saisis sont conservés. */
    fun onPlanningStarted() {
        _uiState.update { it.copy(mode = PlanMode.PLANNING, messageRes = null, errorDetail = null) }
    }

    /**
     * Charge un itinéraire déjà prêt : le profil s'y aligne et le tracé est
     * directement affiché. Les points saisis reviennent à leur état initial.
     */
    fun onRouteLoaded(route: PlannedRoute) {
        searchJob?.cancel()
        routeJob?.cancel()
        // The counter returns to the value it has at construction, matching the fields restored
        // from a fresh PlanUiState.
        nextWaypointId = 2L
        _uiState.update {
            it.copy(
                mode = PlanMode.LOADED,
                profile = route.profile,
                waypoints = PlanUiState().waypoints,
                activeWaypointId = null,
                results = emptyList(),
                searching = false,
                computing = false,
                pickingForWaypointId = null,
                pendingMapPoint = null,
                route = route,
                messageRes = null,
                errorDetail = null,
            )
        }
    }

    /**
     * Inverse le sens de l'itinéraire : recalcul pour un itinéraire sans nom,
     * inversion locale sinon.
     */
    fun onReverseRoute() {
        val route = _uiState.value.route ?: return
        // A route without a name is recomputed from the reversed fields when two of them are
        // resolved, while a named route, or one whose fields no longer hold two points, is
        // reversed locally.
        if (route.name == null && _uiState.value.resolvedPoints.size >= 2) {
            reverseComputedRoute()
            return
        }

        // Itinéraire nommé : la géométrie est inversée sur place et les étapes régénérées.
        val reversedPoints = route.points.reversed()
        // The average speed in metres per second is derived from the route itself. For example,
        // 10000 m over 2000 s gives 5.0. When the duration is zero, 5.0 is used as the fallback so
        // the division never runs on zero.
        val speed = if (route.durationSeconds > 0) {
            route.distanceMeters / route.durationSeconds
        } else {
            DEFAULT_AVERAGE_SPEED_METERS_PER_SECOND
        }
        _uiState.update { state ->
            state.copy(
                route = route.copy(
                    points = reversedPoints,
                    steps = RouteStepGenerator.generate(reversedPoints, speed),
                    waypoints = route.waypoints.reversed(),
                    ascentMeters = route.descentMeters,
                    descentMeters = route.ascentMeters,
                    surfaceSections = emptyList(),
                ),
                messageRes = null,
                errorDetail = null,
            )
        }
    }

    /**
     * Inverse l'ordre des points saisis, les renumérote puis relance le calcul.
     */
    private fun reverseComputedRoute() {
        val reversedWaypoints = _uiState.value.waypoints
            .reversed()
            .mapIndexed { index, field -> field.copy(id = index.toLong()) }
        // The reversed fields are renumbered 0 to n-1, so the next identifier must start at n to
        // avoid giving a new field an identifier already in use. With three fields, the
        // identifiers become 0, 1 and 2, and the next one is 3.
        nextWaypointId = reversedWaypoints.size.toLong()
        _uiState.update { it.copy(waypoints = reversedWaypoints, route = null) }
        // The route has been cleared and the fields reversed before this call, so the new
        // computation reads the reversed points.
        onComputeRoute()
    }

    /** Revient à l'écran de choix initial et oublie le brouillon en cours. */
    fun onReset() {
        searchJob?.cancel()
        routeJob?.cancel()
        nextWaypointId = 2L
        // The state is replaced entirely rather than merged, so nothing from the draft survives.
        _uiState.value = PlanUiState(profile = defaultProfile())
    }

    /**
     * Calcule un itinéraire de retour de la position actuelle vers le départ,
     * avec le profil actuel. Sans itinéraire chargé, le premier point résolu
     * du brouillon est utilisé comme repli.
     */
    fun onReturnToStart(currentPosition: GeoPoint) {
        val state = _uiState.value
        val plannedWaypoints = state.route?.waypoints
        // With a route loaded, the start is its first waypoint. The draft's first resolved point
        // is used when there is no route, or when the route has no waypoints.
        val start = state.route?.let {
            plannedWaypoints?.firstOrNull()
        } ?: state.resolvedPoints.firstOrNull()?.point
            ?: return
        // The route always has two points, from the current position back to the start.
        val points = listOf(currentPosition, start)

        routeJob?.cancel()
        _uiState.update { it.copy(computing = true, messageRes = null, errorDetail = null) }
        routeJob = viewModelScope.launch {
            try {
                // The profile is read when the job runs, not when it is requested.
                val route = repository.planRoute(_uiState.value.profile, points)
                _uiState.update { it.copy(computing = false, route = route) }
            } catch (error: OrsException) {
                _uiState.update {
                    it.copy(
                        computing = false,
                        messageRes = error.kind.toMessageRes(),
                        errorDetail = error.detail,
                    )
                }
            }
        }
    }

    /**
     * Remplit le point [waypointId] avec la position actuelle. Vérifie la
     * permission et l'activation de la localisation, puis lit la dernière
     * position connue.
     */
    fun onUseCurrentLocation(waypointId: Long, locationClient: LocationClient) {
        viewModelScope.launch {
            // Permission is checked first, then whether location is enabled, then the last known
            // position. Each failure stops with its own message.
            if (!locationClient.hasLocationPermission) {
                _uiState.update { it.copy(messageRes = R.string.error_location_denied) }
                return@launch
            }
            if (!locationClient.isLocationEnabled()) {
                _uiState.update { it.copy(messageRes = R.string.error_location_disabled) }
                return@launch
            }
            val location = locationClient.lastKnownLocation()
            if (location == null) {
                _uiState.update { it.copy(messageRes = R.string.error_location_unavailable) }
                return@launch
            }
            // The place takes the configured label instead of coordinates.
            val place = Place(label = currentLocationLabel, point = location.point)
            _uiState.update { state ->
                state.copy(
                    waypoints = state.waypoints.map {
                        if (it.id == waypointId) it.copy(query = place.label, place = place) else it
                    },
                    activeWaypointId = null,
                    results = emptyList(),
                    pickingForWaypointId = null,
                    route = null,
                    messageRes = null,
                )
            }
        }
    }

    /** Signale que la permission de localisation a été refusée. */
    fun onLocationPermissionDenied() {
        _uiState.update { it.copy(messageRes = R.string.error_location_denied, errorDetail = null) }
    }

    /**
     * Mémorise le tap long sur la carte : affiche le menu départ/intermédiaire/
     * arrivée. Ignoré si [PlanUiState.acceptsMapPoints] est faux.
     */
    fun onMapLongPressed(point: GeoPoint) {
        val currentState = _uiState.value
        // When map points are not accepted, the long press is ignored completely.
        if (!currentState.acceptsMapPoints) return
        if (currentState.pickingForWaypointId != null) {
            // Mode « choisir sur la carte » déjà actif : le tap long
            // est traité comme un tap.
            onMapTapped(point)
            return
        }
        // Only the point is stored here; the waypoints do not change until a role is chosen.
        _uiState.update { it.copy(pendingMapPoint = point) }
    }

    /** Ferme le menu du tap long sans rien modifier. */
    fun onPendingMapPointDismissed() {
        _uiState.update { it.copy(pendingMapPoint = null) }
    }

    /**
     * Assigne le point mémorisé au rôle choisi (départ, arrivée ou
     * intermédiaire juste avant l'arrivée). L'itinéraire précédent est
     * invalidé.
     */
    fun onPendingMapPointAssigned(role: MapPointRole) {
        val point = _uiState.value.pendingMapPoint ?: return
        val place = Place(label = point.toShortLabel(), point = point)
        _uiState.update { state ->
            val waypointsList = state.waypoints.toMutableList()
            when (role) {
                MapPointRole.START -> {
                    // The start always replaces the first field.
                    waypointsList[0] = waypointsList[0].resolvedWith(place)
                }
                MapPointRole.END -> {
                    val lastIndex = waypointsList.lastIndex
                    // The arrival always replaces the last field.
                    waypointsList[lastIndex] = waypointsList[lastIndex].resolvedWith(place)
                }
                MapPointRole.VIA -> {
                    // Juste avant l'arrivée, comme onWaypointAdded().
                    val insertAt = waypointsList.lastIndex.coerceAtLeast(0)
                    waypointsList.add(
                        insertAt,
                        WaypointField(id = nextWaypointId++, query = place.label, place = place),
                    )
                }
            }
            // Assigning a point always switches to planning mode, even from a loaded route.
            state.copy(
                mode = PlanMode.PLANNING,
                waypoints = waypointsList,
                activeWaypointId = null,
                results = emptyList(),
                pendingMapPoint = null,
                route = null,
            )
        }
    }

    /** Ferme la recherche sans changer le point courant. */
    fun onSearchDismissed() {
        searchJob?.cancel()
        // Searching is reset explicitly because the cancelled job will no longer clear it.
        _uiState.update { it.copy(activeWaypointId = null, results = emptyList(), searching = false) }
    }

    /** Masque le message d'erreur. */
    fun onErrorDismissed() {
        _uiState.update { it.copy(messageRes = null, errorDetail = null) }
    }
}

/** Rough average moving speed: 5 m/s ≈ 18 km/h. */
private const val DEFAULT_AVERAGE_SPEED_METERS_PER_SECOND = 5.0

/** Returns a copy of this field bound to a confirmed [Place], labelled with its name. */
internal fun WaypointField.resolvedWith(place: Place): WaypointField =
    copy(query = place.label, place = place)

/**
 * Short coordinate label for a map-picked point. Locale.ROOT writes decimal points, so the comma
 * only separates latitude from longitude.
 */
internal fun GeoPoint.toShortLabel(): String =
    "%.5f, %.5f".format(Locale.ROOT, latitude, longitude)
