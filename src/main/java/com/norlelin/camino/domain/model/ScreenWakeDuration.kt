package com.norlelin.camino.domain.model

/** Screen wake durations, in seconds. */
enum class ScreenWakeDuration(val seconds: Int) {
    /**
     * Each constant's value is a whole number of seconds.
     */
    SHORT(15),
    MEDIUM(30),
    LONG(60)
}
