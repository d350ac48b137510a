/*
 * Stand-in for MapLibre's Android map SDK (org.maplibre.android.*), a native renderer that can't load
 * here: plain Kotlin with only the classes and members Camino calls. This file: geographic positions.
 */
package org.maplibre.android.geometry

/** A position in degrees. */
data class LatLng(val latitude: Double, val longitude: Double)

/** The box between a south-west and a north-east corner. */
data class LatLngBounds(val latitudeSouth: Double, val longitudeWest: Double, val latitudeNorth: Double, val longitudeEast: Double) {

    val center: LatLng get() = LatLng((latitudeSouth + latitudeNorth) / 2, (longitudeWest + longitudeEast) / 2)

    /** Grows a box around every included position. */
    class Builder {
        private val points = mutableListOf<LatLng>()

        fun include(point: LatLng) = apply { points.add(point) }

        fun includes(points: List<LatLng>) = apply { this.points.addAll(points) }

        // One position gives a zero-size box here; MapLibre throws below two.
        fun build(): LatLngBounds {
            require(points.isNotEmpty()) { "Cannot create a LatLngBounds without positions" }
            return LatLngBounds(points.minOf { it.latitude }, points.minOf { it.longitude }, points.maxOf { it.latitude }, points.maxOf { it.longitude })
        }
    }
}
