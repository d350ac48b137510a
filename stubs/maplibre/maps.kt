/*
 * Stand-in for MapLibre's Android map SDK (org.maplibre.android.*), a native renderer that can't load
 * here. This file: the map view, which draws a plain background instead of tiles; the map, which keeps
 * its camera in Web Mercator and turns taps, long presses and drags on the view into its listeners;
 * and the style, which holds the sources, layers and images added to it.
 */
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import org.json.JSONObject
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.android.style.sources.Source
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapView(context: Context) : View(context) {

    private val map = MapLibreMap(this)
    private val main = Handler(Looper.getMainLooper())
    private var destroyed = false

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false

    /**
     * These lifecycle calls do nothing in this stub; the real MapView needs them passed on to
     * start, pause and free its renderer.
     */
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onLowMemory() {}

    fun onDestroy() {
        destroyed = true
    }

    /** The map is ready on the next turn of the main loop, as with the real view. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        main.post { if (!destroyed) callback.onMapReady(map) }
    }

    /** A drag pans the map; a press without drag is a click, or a long click once held long enough. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = lastX - event.x
                val dy = lastY - event.y
                if (dragging || dx * dx + dy * dy > touchSlop * touchSlop) {
                    dragging = true
                    map.panBy(dx, dy)
                    lastX = event.x
                    lastY = event.y
                }
            }
            MotionEvent.ACTION_UP -> if (!dragging) {
                // Here a long click fires only on release, once held past the timeout; MapLibre
                // fires it while the finger is still down.
                val long = event.eventTime - event.downTime >= ViewConfiguration.getLongPressTimeout()
                map.click(map.latLngAt(event.x, event.y), long)
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(BACKGROUND)
    }

    private companion object {
        val BACKGROUND = Color.rgb(0xE8, 0xE4, 0xD8)
    }
}

class MapLibreMap internal constructor(private val view: MapView) {

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_API_GESTURE = 1
            const val REASON_DEVELOPER_ANIMATION = 2
            const val REASON_API_ANIMATION = 3
        }
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    fun interface OnMapLongClickListener {
        fun onMapLongClick(point: LatLng): Boolean
    }

    var cameraPosition: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0, 0.0)

    /** Insets of the visible area: left, top, right, bottom. */
    var padding: DoubleArray = DoubleArray(4)

    val width: Int get() = view.width
    val height: Int get() = view.height

    private val moveStartedListeners = mutableListOf<OnCameraMoveStartedListener>()
    private val clickListeners = mutableListOf<OnMapClickListener>()
    private val longClickListeners = mutableListOf<OnMapLongClickListener>()

    fun addOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) { moveStartedListeners += listener }
    fun removeOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) { moveStartedListeners -= listener }
    fun addOnMapClickListener(listener: OnMapClickListener) { clickListeners += listener }
    fun addOnMapLongClickListener(listener: OnMapLongClickListener) { longClickListeners += listener }

    fun moveCamera(update: CameraUpdate) {
        moveTo(update.resolve(this), OnCameraMoveStartedListener.REASON_API_ANIMATION)
    }

    /** Without a renderer there is nothing to animate: the camera lands at once. */
    fun easeCamera(update: CameraUpdate, durationMs: Int) {
        moveTo(update.resolve(this), OnCameraMoveStartedListener.REASON_API_ANIMATION)
    }

    /** Loads a style from a URI (`asset://…` is read from the app's assets), then hands it on. */
    fun setStyle(builder: Style.Builder, onStyleLoaded: Style.OnStyleLoaded) {
        val uri = builder.uri
        val loaded = Style(uri)
        if (uri != null && uri.startsWith(ASSET_SCHEME)) {
            loaded.loadJson(view.context.assets.open(uri.removePrefix(ASSET_SCHEME)).bufferedReader().use { it.readText() })
        }
        // The style is handed on before setStyle returns here, whereas MapLibre loads it
        // asynchronously and calls back later.
        onStyleLoaded.onStyleLoaded(loaded)
    }

    internal fun click(point: LatLng, long: Boolean): Boolean =
        if (long) longClickListeners.any { it.onMapLongClick(point) } else clickListeners.any { it.onMapClick(point) }

    /** A finger drag: the map follows the finger, as a gesture. */
    internal fun panBy(dx: Float, dy: Float) {
        val (x, y) = project(cameraPosition.target ?: return)
        moveTo(cameraPosition.copy(target = unproject(x + dx, y + dy)), OnCameraMoveStartedListener.REASON_API_GESTURE)
    }

    /** The position under a point of the view, in pixels from its top-left corner. */
    fun latLngAt(x: Float, y: Float): LatLng {
        val (cx, cy) = project(cameraPosition.target ?: LatLng(0.0, 0.0))
        return unproject(cx + x - view.width / 2.0, cy + y - view.height / 2.0)
    }

    private fun moveTo(position: CameraPosition, reason: Int) {
        moveStartedListeners.toList().forEach { it.onCameraMoveStarted(reason) }
        cameraPosition = position
        view.invalidate()
    }

    private fun worldSize() = TILE_SIZE * 2.0.pow(cameraPosition.zoom)

    private fun project(point: LatLng): Pair<Double, Double> {
        val size = worldSize()
        val y = (1 - ln(tan(PI / 4 + Math.toRadians(point.latitude) / 2)) / PI) / 2
        return (point.longitude + 180) / 360 * size to y * size
    }

    private fun unproject(x: Double, y: Double): LatLng {
        val size = worldSize()
        val latitude = Math.toDegrees(2 * atan(exp(PI * (1 - 2 * y / size))) - PI / 2)
        return LatLng(latitude, x / size * 360 - 180)
    }

    companion object {
        /** Pixels of one tile: the world is TILE_SIZE·2^zoom pixels wide. */
        const val TILE_SIZE = 256.0
        private const val ASSET_SCHEME = "asset://"
    }
}

/** The sources, layers and images of the map, in the order they were added. */
class Style internal constructor(val uri: String?) {

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        internal var uri: String? = null
            private set

        fun fromUri(uri: String) = apply { this.uri = uri }
    }

    private val sources = linkedMapOf<String, Source>()
    private val layerList = mutableListOf<Layer>()
    private val images = mutableMapOf<String, Bitmap>()

    fun addSource(source: Source) {
        // A duplicate id throws IllegalArgumentException here; MapLibre throws
        // CannotAddSourceException.
        require(source.id !in sources) { "Source ${source.id} already exists" }
        sources[source.id] = source
    }

    fun getSource(id: String): Source? = sources[id]

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as T?

    fun addLayer(layer: Layer) {
        require(layerList.none { it.id == layer.id }) { "Layer ${layer.id} already exists" }
        layerList += layer
    }

    fun getLayer(id: String): Layer? = layerList.firstOrNull { it.id == id }

    fun addImage(name: String, image: Bitmap) {
        images[name] = image
    }

    fun getImage(name: String): Bitmap? = images[name]

    /** The raster sources and layers of a style document (MapLibre style spec, version 8). */
    internal fun loadJson(json: String) {
        val document = JSONObject(json)
        val sourceSpecs = document.optJSONObject("sources")
        sourceSpecs?.keys()?.forEach { id ->
            val spec = sourceSpecs.getJSONObject(id)
            val tiles = spec.optJSONArray("tiles")
            // Every source becomes a RasterSource whatever its declared type, unlike MapLibre,
            // which builds a source of that type.
            addSource(RasterSource(id, List(tiles?.length() ?: 0) { tiles!!.getString(it) }))
        }
        val layerSpecs = document.optJSONArray("layers")
        for (i in 0 until (layerSpecs?.length() ?: 0)) {
            val spec = layerSpecs!!.getJSONObject(i)
            // A layer with no "source" throws JSONException here, though MapLibre accepts such
            // layers, as for a background.
            addLayer(RasterLayer(spec.getString("id"), spec.getString("source")))
        }
    }
}
