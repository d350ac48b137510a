package com.norlelin.camino.ui.map

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationSearching
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norlelin.camino.R
import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.MapViewMode
import com.norlelin.camino.domain.model.PlannedRoute
import com.norlelin.camino.ui.Motion
import com.norlelin.camino.ui.theme.routeCasing
import com.norlelin.camino.ui.theme.routeLine
import com.norlelin.camino.ui.theme.routeWaypoint
import com.norlelin.camino.ui.theme.routeWaypointStroke
import kotlinx.coroutines.delay
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style

private const val INITIAL_ZOOM = 5.0
private const val ROUTE_FLOW_FRAME_MILLIS = 90L
private val INITIAL_TARGET = LatLng(46.6, 2.4)

/**
 * Map-first surface: route, waypoints and user marker over the map, with an
 * optional top overlay and the caller's slim overlay pinned to the bottom.
 * Floating controls:
 *  - attribution text, always visible;
 *  - offline indicator, bottom-start above the overlay;
 *  - re-centre button, bottom-end above the overlay — recenters on the user in
 *    free mode, and re-enables follow-mode in navigation;
 *  - user panning disables follow-mode while navigating.
 *
 * All map-work effects are keyed to their inputs, so an unchanged recomposition performs no work.
 */
@Composable
fun MapScreen(
    route: PlannedRoute?,
    modifier: Modifier = Modifier,
    plannedWaypoints: List<GeoPoint> = emptyList(),
    userPoint: GeoPoint? = null,
    userBearing: Float? = null,
    isNavigating: Boolean = false,
    mapViewMode: MapViewMode = MapViewMode.FLAT,
    showSlopeColors: Boolean = true,
    onMapClick: (GeoPoint) -> Unit = {},
    onMapLongClick: (GeoPoint) -> Unit = {},
    showRecenterButton: Boolean = false,
    onRecenterUnavailable: () -> Unit = {},
    topOverlay: @Composable () -> Unit = {},
    overlay: @Composable () -> Unit = {},
) {
    val context = LocalContext.current
    // Both stay null until the map view reports readiness. Each effect returns early until then
    // and re-runs when they are set.
    var map by remember { mutableStateOf<MapLibreMap?>(null) }
    var style by remember { mutableStateOf<Style?>(null) }

    // Measured overlay height — used to pad the camera "above" it and to park
    // the recenter FAB just over it.
    var overlayHeightPx by remember { mutableIntStateOf(0) }

    // Follow-mode: the camera tracks the user only while enabled. Panning the
    // map during navigation disables it so the user can look around without
    // fighting the GPS; the FAB re-enables it.
    var isFollowingUser by remember { mutableStateOf(true) }

    // Last route the camera was fitted to, so recomposing with the same route
    // never re-fits a camera the user moved.
    var lastFittedRoute by remember { mutableStateOf<PlannedRoute?>(null) }

    // Rebuilt on every recomposition; it is read only once, when the map becomes ready.
    val colors = RouteStyleColors(
        line = routeLine,
        casing = routeCasing,
        waypoint = routeWaypoint,
        waypointStroke = routeWaypointStroke,
    )

    // Style → route.
    LaunchedEffect(style, route, showSlopeColors) {
        val s = style ?: return@LaunchedEffect
        s.setRoute(route, showSlopeColors)
    }

    // Style → waypoints: the route's own, else the planned ones.
    LaunchedEffect(style, route, plannedWaypoints) {
        val s = style ?: return@LaunchedEffect
        // The route's waypoints take priority; with no route the planned points are shown, and an
        // empty list shows none.
        s.setWaypoints(route?.waypoints ?: plannedWaypoints)
    }

    // Map + overlay height → camera padding, and a one-shot fit per new route
    // in free mode.
    LaunchedEffect(map, style, route, overlayHeightPx, isNavigating) {
        val m = map ?: return@LaunchedEffect
        // Padding is reapplied on every key change, including each new overlay height, so the
        // visible area tracks the bottom overlay.
        m.applyVisibleAreaPadding(overlayHeightPx, animate = false)
        // Fit the route on a fresh route (free mode only — follow mode owns the camera).
        if (style != null && route != null && !isNavigating) {
            // Identity rather than equality: a new route instance is fitted even if it equals the
            // last one, while recomposing with the same instance leaves a camera the user moved
            // alone.
            if (route !== lastFittedRoute) {
                // Short pause before fitting, so the padding just applied and a settling overlay
                // height are in place first; a new key during the wait cancels the effect and
                // skips the fit.
                delay(Motion.SETTLE_MILLIS)
                m.fitRoute(route, overlayHeightPx)
                // Recorded only after the fit completes, so a cancelled wait leaves the route
                // unfitted and the next run fits it.
                lastFittedRoute = route
            }
        }
    }

    // Style → user location.
    LaunchedEffect(style, userPoint) {
        val s = style ?: return@LaunchedEffect
        s.setUserLocation(userPoint)
    }

    // Style → animated route flow, shown only for a route outside navigation.
    // While visible, the flow step advances at a fixed cadence until the effect is cancelled.
    val flowVisible = route != null && !isNavigating
    LaunchedEffect(style, flowVisible) {
        val s = style ?: return@LaunchedEffect
        s.setRouteFlowVisible(flowVisible)
        // When hidden, the flow is switched off and no loop runs, so no frames are scheduled
        // outside a free-mode route.
        if (!flowVisible) return@LaunchedEffect
        // The counter restarts from zero whenever the flow becomes visible again or the style
        // changes. One step every 90 ms is about 11 steps a second, and the loop only ends when
        // the effect is cancelled.
        var t = 0
        while (true) {
            s.setRouteFlowStep(t)
            t++
            delay(ROUTE_FLOW_FRAME_MILLIS)
        }
    }

    // Follow-user camera: while navigating and following, keep centered on the
    // user as GPS reports new fixes.
    LaunchedEffect(userPoint, userBearing, isNavigating, mapViewMode, isFollowingUser) {
        val p = userPoint
        if (isNavigating && isFollowingUser && p != null) {
            // A null map before readiness makes this a no-op. The next GPS fix or key change
            // retries.
            map?.followUser(p, userBearing, tiltDegrees = mapViewMode.tiltDegrees)
        }
    }

    // Entering/leaving navigation re-enables follow mode, and leaving it
    // restores the camera orientation.
    LaunchedEffect(isNavigating) {
        // Also runs on first composition, so a screen that opens already navigating starts in
        // follow mode.
        isFollowingUser = true
        // Does nothing before the map is ready, since map is still null then.
        if (!isNavigating) map?.resetOrientation()
    }

    // User panning while navigating → leave follow mode.
    DisposableEffect(map, isNavigating) {
        val m = map
        // Without a map, or outside navigation, no listener is registered and disposal has nothing
        // to remove.
        if (m == null || !isNavigating) return@DisposableEffect onDispose { }
        // Only gesture-driven moves clear follow mode. Camera moves started by code, such as
        // follow or fit, report another reason and keep it.
        val listener = MapLibreMap.OnCameraMoveStartedListener { reason ->
            if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) isFollowingUser = false
        }
        m.addOnCameraMoveStartedListener(listener)
        // Keyed on map and isNavigating, so leaving navigation removes the listener and later pans
        // no longer touch follow mode.
        onDispose { m.removeOnCameraMoveStartedListener(listener) }
    }

    Box(modifier = modifier.fillMaxSize()) {
        MapLibreView(
            modifier = Modifier.fillMaxSize(),
            target = INITIAL_TARGET,
            zoom = INITIAL_ZOOM,
            onMapReady = { readyMap, readyStyle ->
                // Add the route sources and layers, then publish the ready map and style.
                readyStyle.ensureRouteLayers(context, colors)
                map = readyMap
                style = readyStyle
            },
            onMapClick = { latLng -> onMapClick(GeoPoint(latLng.latitude, latLng.longitude)) },
            onMapLongClick = { latLng -> onMapLongClick(GeoPoint(latLng.latitude, latLng.longitude)) },
        )

        // Top overlay (e.g. search field): pinned to the map's top edge.
        Box(modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth()) { topOverlay() }

        // Attribution - mandatory ODbL credit, small and unobtrusive.
        Text(
            text = "© OpenStreetMap",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(horizontal = 4.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 8.sp),
        )

        val density = LocalDensity.current

        // Offline indicator - bottom-start, just above the overlay.
        val online = rememberIsOnline()
        AnimatedVisibility(
            visible = !online,
            modifier = Modifier.align(Alignment.BottomStart).padding(
                start = 16.dp,
                bottom = with(density) { overlayHeightPx.toDp() } + 16.dp,
            ),
            enter = Motion.quickEnter,
            exit = Motion.quickExit,
            content = ComposableSingletons.MapScreen.offlineBadge,
        )

        // Re-centre FAB — bottom-end, lifted above the slim overlay. Shown when
        // requested, or while navigating once the user has left follow mode.
        if (showRecenterButton || (isNavigating && !isFollowingUser)) {
            SmallFloatingActionButton(
                onClick = {
                    when {
                        // No fix yet, so the caller decides how to report that recentring is
                        // unavailable.
                        userPoint == null -> onRecenterUnavailable()
                        // Setting the flag re-keys the follow effect, which recentres on the
                        // current fix.
                        isNavigating -> isFollowingUser = true // the follow effect recentres
                        else -> {
                            // Free recenter: centre on the user, zooming in to
                            // at least street level but never zooming out.
                            val z = map?.cameraPosition?.zoom
                            // Example: at zoom 12 the camera recentres at 15; at zoom 17 it passes
                            // null and keeps 17.
                            map?.centerOn(
                                userPoint,
                                zoom = if (z != null && z < RECENTER_MIN_ZOOM) RECENTER_MIN_ZOOM else null,
                            )
                        }
                    }
                },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(
                        end = 16.dp,
                        bottom = with(density) { overlayHeightPx.toDp() } + 16.dp,
                    ),
                containerColor = MaterialTheme.colorScheme.surface,
                contentColor = MaterialTheme.colorScheme.primary,
            ) {
                Icon(
                    // No fix yet → "locating" glyph.
                    imageVector = if (userPoint != null) {
                        Icons.Default.MyLocation
                    } else {
                        Icons.Default.LocationSearching
                    },
                    contentDescription = stringResource(R.string.map_recenter),
                )
            }
        }

        // Slim overlay pinned to the bottom; its height drives the padding above.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .onSizeChanged { overlayHeightPx = it.height },
        ) {
            overlay()
        }
    }
}
