package com.norlelin.camino.domain.model

/**
 * How often location is sampled while tracking.
 *
 * @property intervalSeconds Time between location samples, in seconds.
 */
enum class TrackingPrecision(val intervalSeconds: Int) {
    /**
     * Shorter intervals give finer tracks at the cost of more location updates.
     */
    HIGH(1),
    BALANCED(3),
    LOW(10),
}
