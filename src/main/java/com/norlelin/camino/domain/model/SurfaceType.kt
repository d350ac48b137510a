package com.norlelin.camino.domain.model

/**
 * Walking-relevant surface category, mapped from OpenRouteService surface codes into a
 * small enum.
 */
enum class SurfaceType {
    PAVED,

    GRAVEL,

    UNPAVED,

    /** Anything we couldn't classify. */
    UNKNOWN;

    companion object {
        /**
         * Map a single ORS surface code to our internal taxonomy.
         */
        fun fromOrsCode(code: Int): SurfaceType = when (code) {
            1 -> PAVED
            2 -> UNPAVED
            3 -> PAVED
            4 -> PAVED
            5 -> PAVED
            6 -> PAVED
            7 -> PAVED
            8 -> GRAVEL
            9 -> GRAVEL
            10 -> GRAVEL
            11 -> UNPAVED
            12 -> UNPAVED
            13 -> UNPAVED
            14 -> PAVED
            15 -> UNPAVED
            16 -> UNPAVED
            17 -> UNPAVED
            18 -> UNPAVED
            else -> UNKNOWN
        }
    }
}
