/*
 * Stand-in for MapLibre's Android map SDK (org.maplibre.android.*), a native renderer that can't load
 * here. This file: the camera, and the updates that move it.
 */
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.tan

/** Where the camera looks: its target, zoom, bearing and tilt in degrees. */
data class CameraPosition(val target: LatLng?, val zoom: Double, val tilt: Double, val bearing: Double) {

    /** Unset values (null) keep the camera's current ones when the position is applied. */
    class Builder {
        private var target: LatLng? = null
        private var zoom: Double? = null
        private var tilt: Double? = null
        private var bearing: Double? = null

        fun target(target: LatLng?) = apply { this.target = target }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun tilt(tilt: Double) = apply { this.tilt = tilt }
        fun bearing(bearing: Double) = apply { this.bearing = bearing }

        fun build() = CameraPosition(target, zoom ?: UNSET, tilt ?: UNSET, bearing ?: UNSET)
    }

    companion object {
        const val UNSET = -1.0
    }
}

/** A camera move, resolved against the map it is applied to. */
fun interface CameraUpdate {
    fun resolve(map: MapLibreMap): CameraPosition
}

object CameraUpdateFactory {
    fun newCameraPosition(position: CameraPosition) = CameraUpdate { map ->
        val current = map.cameraPosition
        CameraPosition(
            target = position.target ?: current.target,
            zoom = position.zoom.takeIf { it >= 0 } ?: current.zoom,
            tilt = position.tilt.takeIf { it >= 0 } ?: current.tilt,
            bearing = position.bearing.takeIf { it >= 0 } ?: current.bearing,
        )
    }

    /** Centres the box and zooms as far as it still fits inside the map less the padding (Web Mercator). */
    fun newLatLngBounds(bounds: LatLngBounds, paddingLeft: Int, paddingTop: Int, paddingRight: Int, paddingBottom: Int) =
        CameraUpdate { map ->
            val width = (map.width - paddingLeft - paddingRight).coerceAtLeast(1)
            val height = (map.height - paddingTop - paddingBottom).coerceAtLeast(1)
            val spanX = (bounds.longitudeEast - bounds.longitudeWest) / 360.0
            val spanY = (mercatorY(bounds.latitudeSouth) - mercatorY(bounds.latitudeNorth)).coerceAtLeast(0.0)
            val zoomX = if (spanX > 0) log2(width / (spanX * MapLibreMap.TILE_SIZE)) else MAX_ZOOM
            val zoomY = if (spanY > 0) log2(height / (spanY * MapLibreMap.TILE_SIZE)) else MAX_ZOOM
            CameraPosition(bounds.center, min(min(zoomX, zoomY), MAX_ZOOM), 0.0, 0.0)
        }

    /** Insets the visible area; the position itself doesn't move. */
    fun paddingTo(left: Double, top: Double, right: Double, bottom: Double) = CameraUpdate { map ->
        map.padding = doubleArrayOf(left, top, right, bottom)
        map.cameraPosition
    }

    private const val MAX_ZOOM = 18.0

    private fun mercatorY(latitude: Double) =
        (1 - ln(tan(PI / 4 + Math.toRadians(latitude) / 2)) / PI) / 2
}
