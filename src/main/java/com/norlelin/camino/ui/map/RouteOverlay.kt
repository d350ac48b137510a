package com.norlelin.camino.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat
import com.norlelin.camino.R
import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.PlannedRoute
import com.norlelin.camino.domain.navigation.SlopeSegments
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

const val RECENTER_MIN_ZOOM = 15.0

// ── Layer/source identifiers ──────────────────────────────────────────────────-

private const val ROUTE_SOURCE = "camino-route"
private const val ROUTE_CASING_LAYER = "camino-route-casing" // wide dark backing for readability
private const val ROUTE_LINE_LAYER = "camino-route-line" // grade-colored when segments are given
private const val ROUTE_FLOW_LAYER = "camino-route-flow"
private const val ARROW_IMAGE = "camino-arrow"

private const val WAYPOINT_SOURCE = "camino-waypoints"
private const val WAYPOINT_LAYER = "camino-waypoints-layer"
private const val USER_SOURCE = "camino-user"
private const val USER_HALO_LAYER = "camino-user-halo"
private const val USER_DOT_LAYER = "camino-user-dot"

/** Waypoint marker roles, matched in the waypoint layer. */
private const val WAYPOINT_START = "start"
private const val WAYPOINT_END = "end"
private const val WAYPOINT_VIA = "via"

/**
 * Adds the route, waypoint and user sources and layers with the given colors. Idempotent: if the
 * route source already exists, this is a no-op.
 */
fun Style.ensureRouteLayers(context: Context, colors: RouteStyleColors) {
    // Every source and layer is added in one pass, so the route source stands in for all of them;
    // adding an id that already exists would fail, which makes this early return the guard against
    // a second call on the same style.
    if (getSource(ROUTE_SOURCE) != null) return
    addSource(GeoJsonSource(ROUTE_SOURCE))
    addSource(GeoJsonSource(WAYPOINT_SOURCE))
    // The arrow image is only registered when the drawable could be loaded.
    arrowBitmap(context)?.let { addImage(ARROW_IMAGE, it) }
    // Layers stack in the order they are added: casing, grade line, flow dashes, arrows,
    // waypoints, then the user halo and dot, so the user marker always draws on top of the route.
    addLayer(
        LineLayer(ROUTE_CASING_LAYER, ROUTE_SOURCE)
            .withProperties(
                PropertyFactory.lineColor(colors.casing.toArgb()),
                PropertyFactory.lineWidth(12f),
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
            ),
    )
    // Grade color from the feature property when present, otherwise the base line color.
    addLayer(
        LineLayer(ROUTE_LINE_LAYER, ROUTE_SOURCE)
            .withProperties(
                PropertyFactory.lineColor(
                    Expression.switchCase(
                        Expression.has(PROPERTY_GRADE_COLOR),
                        Expression.toColor(Expression.get(PROPERTY_GRADE_COLOR)),
                        Expression.color(colors.line.toArgb()),
                    ),
                ),
                PropertyFactory.lineWidth(7f),
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
            ),
    )
    // Dashed overlay whose dash pattern is stepped by setRouteFlowStep.
    addLayer(
        LineLayer(ROUTE_FLOW_LAYER, ROUTE_SOURCE)
            .withProperties(
                PropertyFactory.lineColor(colors.flow.toArgb()),
                PropertyFactory.lineWidth(3.5f),
                PropertyFactory.lineCap(Property.LINE_CAP_BUTT),
                PropertyFactory.lineDasharray(FLOW_DASH_STEPS.first()),
            ),
    )
    // Direction arrows placed along the line, rotated with the map.
    addLayer(
        SymbolLayer(ROUTE_ARROW_LAYER, ROUTE_SOURCE)
            .withProperties(
                PropertyFactory.iconImage(ARROW_IMAGE),
                PropertyFactory.symbolPlacement(Property.SYMBOL_PLACEMENT_LINE),
                PropertyFactory.symbolSpacing(90f),
                PropertyFactory.iconSize(0.55f),
                PropertyFactory.iconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_MAP),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
            ),
    )
    // Start and end markers get radius 9 and their own colors; any other kind, including a missing
    // property, falls back to radius 6 and the waypoint color.
    addLayer(
        CircleLayer(WAYPOINT_LAYER, WAYPOINT_SOURCE)
            .withProperties(
                PropertyFactory.circleRadius(
                    Expression.match(
                        Expression.get(PROPERTY_WAYPOINT_KIND),
                        Expression.literal(6f),
                        Expression.stop(WAYPOINT_START, 9f),
                        Expression.stop(WAYPOINT_END, 9f),
                    ),
                ),
                PropertyFactory.circleColor(
                    Expression.match(
                        Expression.get(PROPERTY_WAYPOINT_KIND),
                        Expression.color(colors.waypoint.toArgb()),
                        Expression.stop(WAYPOINT_START, Expression.color(colors.start.toArgb())),
                        Expression.stop(WAYPOINT_END, Expression.color(colors.end.toArgb())),
                    ),
                ),
                PropertyFactory.circleStrokeWidth(3f),
                PropertyFactory.circleStrokeColor(colors.waypointStroke.toArgb()),
            ),
    )
    // User location: halo below, dot on top.
    addSource(GeoJsonSource(USER_SOURCE))
    addLayer(
        CircleLayer(USER_HALO_LAYER, USER_SOURCE).withProperties(
            PropertyFactory.circleRadius(20f),
            PropertyFactory.circleColor(colors.userHalo.toArgb()),
        ),
    )
    addLayer(
        CircleLayer(USER_DOT_LAYER, USER_SOURCE).withProperties(
            PropertyFactory.circleRadius(8f),
            PropertyFactory.circleColor(colors.userDot.toArgb()),
            PropertyFactory.circleStrokeWidth(3f),
            PropertyFactory.circleStrokeColor(colors.waypointStroke.toArgb()),
        ),
    )
}

/** Sets the flow dash pattern for the given animation step, wrapping around the step list. */
fun Style.setRouteFlowStep(step: Int) {
    // Both the style and the layer may be absent, for example before ensureRouteLayers has run, so
    // this quietly does nothing instead of throwing.
    val layer = getLayer(ROUTE_FLOW_LAYER) as? LineLayer ?: return
    layer.setProperties(
        PropertyFactory.lineDasharray(FLOW_DASH_STEPS[Math.floorMod(step, FLOW_DASH_STEPS.size)]),
    )
}

/** Shows or hides the flow dash layer. */
fun Style.setRouteFlowVisible(visible: Boolean) {
    val layer = getLayer(ROUTE_FLOW_LAYER) as? LineLayer ?: return
    layer.setProperties(PropertyFactory.visibility(if (visible) "visible" else "none"))
}

/** Shows the user dot at the point, or clears it when the point is null. */
fun Style.setUserLocation(point: GeoPoint?) {
    val source = getSourceAs<GeoJsonSource>(USER_SOURCE) ?: return
    if (point == null) {
        // An empty collection clears the dot; setting a null geometry is never attempted.
        source.setGeoJson(FeatureCollection.fromFeatures(emptyList()))
    } else {
        source.setGeoJson(Feature.fromGeometry(point.toGeoJsonPoint()))
    }
}

/** Maps a grade percentage to a line color, from steep descent to steep climb. */
fun colorForGrade(gradePercent: Double): Color = when {
    // The bands are half-open and checked in ascending order, so a boundary value goes to the
    // steeper band above it: exactly -3.0 is green, exactly 5.0 is orange, and 13.0 or more is the
    // darkest red.
    gradePercent < -8.0 -> Color(0xFF2C7BB6)
    gradePercent < -3.0 -> Color(0xFF7FBADC)
    gradePercent < 2.0 -> Color(0xFF4C9A4C)
    gradePercent < 5.0 -> Color(0xFFE8B02A)
    gradePercent < 9.0 -> Color(0xFFE2711D)
    gradePercent < 13.0 -> Color(0xFFC0392B)
    else -> Color(0xFF7B241C)
}

/**
 * Updates the route line. With `showSlopeColors` and slope segments available, each segment gets
 * its own grade color; otherwise the route is one line in the layer's base color. A null route or
 * one with fewer than two points clears the source.
 */
fun Style.setRoute(route: PlannedRoute?, showSlopeColors: Boolean = true) {
    val source = getSourceAs<GeoJsonSource>(ROUTE_SOURCE) ?: return
    // A line string needs at least two positions, so shorter routes clear the source instead of
    // building an invalid feature.
    if (route == null || route.points.size < 2) {
        source.setGeoJson(FeatureCollection.fromFeatures(emptyList()))
        return
    }
    // When SlopeSegments returns nothing, the code falls back to a single uncolored line, so
    // turning slope colors on never blanks the route.
    val segments = if (showSlopeColors) SlopeSegments.from(route) else emptyList()
    val features = if (segments.isEmpty()) {
        listOf(Feature.fromGeometry(LineString.fromLngLats(route.points.map { it.toGeoJsonPoint() })))
    } else {
        segments.map { segment ->
            Feature.fromGeometry(
                LineString.fromLngLats(segment.points.map { it.toGeoJsonPoint() }),
            ).apply {
                // The line layer reads this property via has/toColor, so features without it take
                // the base line color.
                addStringProperty(PROPERTY_GRADE_COLOR, colorForGrade(segment.gradePercent).toHexString())
            }
        }
    }
    source.setGeoJson(FeatureCollection.fromFeatures(features))
}

/** Updates the waypoint markers: the first is start, the last is end, the rest are via. */
fun Style.setWaypoints(points: List<GeoPoint>) {
    val source = getSourceAs<GeoJsonSource>(WAYPOINT_SOURCE) ?: return
    val features = points.mapIndexed { index, point ->
        Feature.fromGeometry(point.toGeoJsonPoint()).apply {
            addStringProperty(
                PROPERTY_WAYPOINT_KIND,
                when (index) {
                    0 -> WAYPOINT_START
                    // The index is matched against 0 first, so a single waypoint is labelled
                    // start, never end. With two points they are start and end, and no via.
                    points.lastIndex -> WAYPOINT_END
                    else -> WAYPOINT_VIA
                },
            )
        }
    }
    source.setGeoJson(FeatureCollection.fromFeatures(features))
}

/** Renders the arrow drawable into a 24dp bitmap, or null if the drawable is missing. */
private fun arrowBitmap(context: Context): Bitmap? {
    val drawable = ContextCompat.getDrawable(context, R.drawable.ic_route_arrow) ?: return null
    // 24dp at density 2.75 gives 66px. The result is clamped to at least 1 because createBitmap
    // rejects a zero size.
    val size = (24 * context.resources.displayMetrics.density).toInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, size, size)
    drawable.draw(canvas)
    return bitmap
}

private fun GeoPoint.toGeoJsonPoint(): Point = Point.fromLngLat(longitude, latitude)

/** `#RRGGBB` string for the grade color GeoJSON property. */
private fun Color.toHexString(): String = "#%06X".format(0xFFFFFF and toArgb())

// ── Camera glue ──────────────────────────────────────────────────────────────

private const val NAVIGATION_ZOOM = 16.5

private const val RECENTER_EASE_MILLIS = 400

/** Fit the camera onto the whole route, keeping it clear of the bottom overlay. */
fun MapLibreMap.fitRoute(route: PlannedRoute, bottomOverlayHeightPx: Int = 0) {
    // With fewer than two points the bounds would be degenerate, so the camera is left untouched.
    if (route.points.size < 2) return
    val bounds = LatLngBounds.Builder().includes(
        route.points.map { LatLng(it.latitude, it.longitude) },
    ).build()
    // The overlay height is capped at 70% of the map height, so a tall overlay cannot squeeze the
    // fit area to nothing. For a 2000px map, an overlay of 1800px counts as 1400px, plus 96
    // padding, giving a bottom padding of 1496.
    val bottomPadding = (height * MAX_BOTTOM_PADDING_RATIO).toInt()
    val extraBottom = bottomOverlayHeightPx
        .coerceIn(0, bottomPadding) + FIT_PADDING_PX
    easeCamera(
        CameraUpdateFactory.newLatLngBounds(
            bounds,
            FIT_PADDING_PX,
            FIT_PADDING_PX,
            FIT_PADDING_PX,
            extraBottom,
        ),
        RECENTER_EASE_MILLIS,
    )
}

/** Pads the camera so the visible area ends above the bottom overlay. */
fun MapLibreMap.applyVisibleAreaPadding(bottomOverlayHeightPx: Int, animate: Boolean = true) {
    // Only the bottom inset is set; the other sides go back to zero.
    val update = CameraUpdateFactory.paddingTo(
        /* left = */ 0.0,
        /* top = */ 0.0,
        /* right = */ 0.0,
        /* bottom = */ bottomOverlayHeightPx.toDouble(),
    )
    if (animate) {
        easeCamera(update, RECENTER_EASE_MILLIS)
    } else {
        moveCamera(update)
    }
}

/**
 * Follow camera: target = the user point, bearing = the given heading when present, with a
 * navigation zoom + tilt. Eased so successive GPS corrections don't read as jitter.
 */
fun MapLibreMap.followUser(
    point: GeoPoint,
    bearingDegrees: Float?,
    zoom: Double = NAVIGATION_ZOOM,
    tiltDegrees: Double = NAVIGATION_TILT,
) {
    val builder = CameraPosition.Builder()
        .target(LatLng(point.latitude, point.longitude))
        .zoom(zoom)
        .tilt(tiltDegrees)
    // Without a heading, no bearing is set on the builder.
    if (bearingDegrees != null) builder.bearing(bearingDegrees.toDouble())
    // This uses the slower 900ms ease, unlike the 400ms recenter, so frequent position updates
    // blend together.
    easeCamera(CameraUpdateFactory.newCameraPosition(builder.build()), CAMERA_EASE_MILLIS)
}

/** Center the camera on a point, keeping the current bearing and tilt; zoom defaults to the current one. */
fun MapLibreMap.centerOn(point: GeoPoint, zoom: Double? = null) {
    val builder = CameraPosition.Builder()
        .target(LatLng(point.latitude, point.longitude))
        .zoom(zoom ?: cameraPosition.zoom)
        .bearing(cameraPosition.bearing)
        .tilt(cameraPosition.tilt)
    easeCamera(CameraUpdateFactory.newCameraPosition(builder.build()), RECENTER_EASE_MILLIS)
}

/** Reset to a north-up, flat camera around the current view. */
fun MapLibreMap.resetOrientation() {
    val pose = CameraPosition.Builder()
        .target(cameraPosition.target)
        .zoom(cameraPosition.zoom)
        .bearing(0.0)
        .tilt(0.0)
        .build()
    easeCamera(CameraUpdateFactory.newCameraPosition(pose), CAMERA_EASE_MILLIS)
}

/** Padding around an overview fit so the route doesn't touch the viewport edge. */
private const val FIT_PADDING_PX = 96

/** Ease duration of the follow camera and the orientation reset. */
private const val CAMERA_EASE_MILLIS = 900

/** Default tilt of the follow camera. */
private const val NAVIGATION_TILT = 45.0

/** Upper bound of the bottom overlay padding, as a share of the map height. */
private const val MAX_BOTTOM_PADDING_RATIO = 0.7

/** Property name on route features carrying the segment color (GeoJSON "#RRGGBB"). */
private const val PROPERTY_GRADE_COLOR = "camino-grade-color"

/** Dash patterns the flow layer cycles through, one per animation step. */
private val FLOW_DASH_STEPS = listOf(
    arrayOf(0f, 4f, 3f),
    arrayOf(0.5f, 4f, 2.5f),
    arrayOf(1f, 4f, 2f),
    arrayOf(1.5f, 4f, 1.5f),
    arrayOf(2f, 4f, 1f),
    arrayOf(2.5f, 4f, 0.5f),
    arrayOf(3f, 4f, 0f),
)

/** Number of flow dash steps. */
val ROUTE_FLOW_STEP_COUNT: Int = FLOW_DASH_STEPS.size

/**
 * This is read when the arrow layer is added inside ensureRouteLayers. That layer references
 * ARROW_IMAGE even when the drawable failed to load and no image was registered.
 */
private const val ROUTE_ARROW_LAYER = "camino-route-arrows"

/** Property name on waypoint features carrying the marker role. */
private const val PROPERTY_WAYPOINT_KIND = "camino-waypoint-kind"
