package com.norlelin.camino.domain.model

/**
 * Wake-up distance choices, in meters.
 */
enum class WakeDistance(val meters: Int) {
    /**
     * Values rise strictly from nearest to farthest.
     */
    VERY_NEAR(25),
    NEAR(50),
    STANDARD(80),
    FAR(150),
}
