package com.norlelin.camino.domain.model

/** A 2D/3D map view mode, with the camera tilt it uses. */
enum class MapViewMode(val tiltDegrees: Double) {
    /**
     * Tilt is the camera pitch in degrees, where 0 looks straight down.
     */
    FLAT(0.0),
    TILTED(45.0),
}
