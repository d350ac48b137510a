/*
 * Turns integer maneuver codes into named maneuver kinds; codes 0 through 13 each map to one
 * entry, and every other value maps to UNKNOWN.
 */
package com.norlelin.camino.domain.model

/**
 * Domain-side turn-by-turn maneuver classification — a stable abstraction over the
 * OpenRouteService integer step type.
 */
enum class ManeuverType {
    LEFT,
    RIGHT,
    SHARP_LEFT,
    SHARP_RIGHT,
    SLIGHT_LEFT,
    SLIGHT_RIGHT,
    STRAIGHT,
    ROUNDABOUT_ENTER,
    ROUNDABOUT_EXIT,
    U_TURN,
    ARRIVE,
    DEPART,
    KEEP_LEFT,
    KEEP_RIGHT,
    UNKNOWN,
    ;

    companion object {
        /**
         * Each code from 0 to 13 equals its result's ordinal, so reordering the entries would not
         * change this mapping; codes such as 14 or -1 return UNKNOWN rather than throwing.
         */
        fun fromOrsType(type: Int): ManeuverType = when (type) {
            0 -> LEFT
            1 -> RIGHT
            2 -> SHARP_LEFT
            3 -> SHARP_RIGHT
            4 -> SLIGHT_LEFT
            5 -> SLIGHT_RIGHT
            6 -> STRAIGHT
            7 -> ROUNDABOUT_ENTER
            8 -> ROUNDABOUT_EXIT
            9 -> U_TURN
            10 -> ARRIVE
            11 -> DEPART
            12 -> KEEP_LEFT
            13 -> KEEP_RIGHT
            else -> UNKNOWN
        }
    }
}
