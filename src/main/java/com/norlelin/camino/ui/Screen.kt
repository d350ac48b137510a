package com.norlelin.camino.ui

/** Écrans de premier niveau. */
enum class Screen { MAP, HISTORY, STATS, SETTINGS, OFFLINE, CHANGELOG, SAVED_ROUTES, SYNC }
