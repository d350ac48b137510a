package com.norlelin.camino.domain.ride

import com.norlelin.camino.domain.model.GeoPoint
import kotlin.math.cos

/** Mise à l'échelle d'un tracé dans un cadre à l'écran, nord en haut, proportions gardées. */
object RouteShape {

    /** A point in the box, in pixels from its top-left corner. */
    data class ScreenPoint(val x: Float, val y: Float)

    /**
     * Fits [points] into a [width] × [height] box, [padding] kept clear on every side. Longitudes are
     * scaled by the cosine of the track's middle latitude so the shape is not stretched; the track is
     * centred on the axis it doesn't fill.
     */
    fun project(points: List<GeoPoint>, width: Float, height: Float, padding: Float): List<ScreenPoint> {
        if (points.isEmpty()) return emptyList()
        val minLat = points.minOf { it.latitude }
        val maxLat = points.maxOf { it.latitude }
        val lonScale = cos(Math.toRadians((minLat + maxLat) / 2))
        val xs = points.map { it.longitude * lonScale }
        val minX = xs.min()
        val spanX = xs.max() - minX
        val spanY = maxLat - minLat
        val innerWidth = (width - 2 * padding).coerceAtLeast(0f)
        val innerHeight = (height - 2 * padding).coerceAtLeast(0f)
        // A track with no extent on one axis is scaled by the other; a single spot sits in the middle.
        val scale = listOfNotNull(
            (innerWidth / spanX).takeIf { spanX > 0 },
            (innerHeight / spanY).takeIf { spanY > 0 },
        ).minOrNull() ?: 0.0
        val offsetX = padding + (innerWidth - spanX * scale) / 2
        val offsetY = padding + (innerHeight - spanY * scale) / 2
        return points.mapIndexed { i, point ->
            ScreenPoint(
                x = (offsetX + (xs[i] - minX) * scale).toFloat(),
                y = (offsetY + (maxLat - point.latitude) * scale).toFloat(),
            )
        }
    }
}
