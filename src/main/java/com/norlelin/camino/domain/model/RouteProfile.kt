package com.norlelin.camino.domain.model

/** A routing profile, mapped to an OpenRouteService profile string. */
enum class RouteProfile(val orsProfile: String) {
    /** Paved roads. */
    ROAD("cycling-road"),

    /** Mountain bike routes. */
    MOUNTAIN("cycling-mountain"),

    /** Mixed surfaces, routed with the regular cycling profile. */
    GRAVEL("cycling-regular"),

    /** Hiking on foot. */
    HIKING("foot-hiking"),
    ;

    companion object {
        /**
         * GRAVEL is the default because its profile suits mixed surfaces; changing it alters
         * routing for anyone who hasn't chosen a profile.
         */
        val DEFAULT = GRAVEL
    }
}
