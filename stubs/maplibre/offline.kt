/*
 * Stand-in for MapLibre's Android map SDK (org.maplibre.android.*), a native renderer that can't load
 * here. This file: offline regions, kept with their metadata for the app's life. A download counts the
 * tiles its bounds cover at each zoom of the region and reports them done in steps on the main loop,
 * at an estimated TILE_BYTES each, until complete; nothing is fetched.
 */
package org.maplibre.android.offline

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.maplibre.android.geometry.LatLngBounds
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

class OfflineTilePyramidRegionDefinition(
    val styleURL: String,
    val bounds: LatLngBounds,
    val minZoom: Double,
    val maxZoom: Double,
    val pixelRatio: Float,
) {
    /** Tiles (x, y at each whole zoom) that cover the bounds, as a slippy-map pyramid. */
    fun tileCount(): Long {
        var count = 0L
        for (zoom in minZoom.toInt()..maxZoom.toInt()) {
            val n = 2.0.pow(zoom)
            fun x(longitude: Double) = floor((longitude + 180) / 360 * n).toLong().coerceIn(0, n.toLong() - 1)
            fun y(latitude: Double) = floor((1 - ln(tan(PI / 4 + Math.toRadians(latitude) / 2)) / PI) / 2 * n).toLong().coerceIn(0, n.toLong() - 1)
            count += (x(bounds.longitudeEast) - x(bounds.longitudeWest) + 1) * (y(bounds.latitudeSouth) - y(bounds.latitudeNorth) + 1)
        }
        return count
    }
}

data class OfflineRegionStatus(
    val downloadState: Int,
    val completedResourceCount: Long,
    val completedResourceSize: Long,
    val requiredResourceCount: Long,
) {
    val isComplete: Boolean get() = requiredResourceCount > 0 && completedResourceCount >= requiredResourceCount
}

data class OfflineRegionError(val message: String)

class OfflineRegion internal constructor(
    val id: Long,
    val definition: OfflineTilePyramidRegionDefinition,
    val metadata: ByteArray,
    private val manager: OfflineManager,
) {
    interface OfflineRegionObserver {
        fun onStatusChanged(status: OfflineRegionStatus)
        fun onError(error: OfflineRegionError)
        fun mapboxTileCountLimitExceeded(limit: Long)
    }

    interface OfflineRegionDeleteCallback {
        fun onDelete()
        fun onError(error: String)
    }

    private var observer: OfflineRegionObserver? = null
    private var state = STATE_INACTIVE
    private var completed = 0L
    private val main = Handler(Looper.getMainLooper())

    fun setObserver(observer: OfflineRegionObserver?) {
        this.observer = observer
    }

    /** STATE_ACTIVE starts (or resumes) the download; STATE_INACTIVE pauses it. */
    fun setDownloadState(state: Int) {
        this.state = state
        if (state == STATE_ACTIVE) main.post(::step)
    }

    private fun step() {
        if (state != STATE_ACTIVE) return
        val required = definition.tileCount()
        if (required > TILE_COUNT_LIMIT) {
            state = STATE_INACTIVE
            observer?.mapboxTileCountLimitExceeded(TILE_COUNT_LIMIT)
            return
        }
        completed = (completed + (required + STEPS - 1) / STEPS).coerceAtMost(required)
        observer?.onStatusChanged(OfflineRegionStatus(state, completed, completed * TILE_BYTES, required))
        if (completed < required) main.post(::step) else state = STATE_INACTIVE
    }

    fun delete(callback: OfflineRegionDeleteCallback) {
        state = STATE_INACTIVE
        // The callback runs at once here; MapLibre deletes the region in the background and calls
        // back later.
        if (manager.remove(this)) callback.onDelete() else callback.onError("Région inconnue : $id")
    }

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1

        /** The SDK's default ceiling on the tiles of all offline regions. */
        const val TILE_COUNT_LIMIT = 6_000L

        /** Estimated size of a raster tile. */
        const val TILE_BYTES = 15_000L

        private const val STEPS = 10
    }
}

class OfflineManager private constructor() {

    interface ListOfflineRegionsCallback {
        fun onList(offlineRegions: Array<OfflineRegion>?)
        fun onError(error: String)
    }

    interface CreateOfflineRegionCallback {
        fun onCreate(offlineRegion: OfflineRegion)
        fun onError(error: String)
    }

    private val regions = mutableListOf<OfflineRegion>()
    private var nextId = 1L

    fun listOfflineRegions(callback: ListOfflineRegionsCallback) {
        // Answers before returning in this stub; MapLibre lists the regions asynchronously.
        callback.onList(regions.toTypedArray())
    }

    fun createOfflineRegion(definition: OfflineTilePyramidRegionDefinition, metadata: ByteArray, callback: CreateOfflineRegionCallback) {
        val region = OfflineRegion(nextId++, definition, metadata, this)
        regions += region
        // Called before createOfflineRegion returns here, unlike MapLibre, which creates the
        // region in the background and calls back later.
        callback.onCreate(region)
    }

    internal fun remove(region: OfflineRegion): Boolean = regions.remove(region)

    companion object {
        private var instance: OfflineManager? = null

        /** One manager, and its regions, for the life of the app. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): OfflineManager = instance ?: OfflineManager().also { instance = it }
    }
}
