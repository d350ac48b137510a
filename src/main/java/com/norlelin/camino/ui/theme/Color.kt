package com.norlelin.camino.ui.theme

import androidx.compose.ui.graphics.Color

/** Tracé d'un itinéraire : ligne rouge brique sur un liseré sombre, lisible sur toute carte. */
val routeLine = Color(0xFFB03A1E)
val routeCasing = Color(0xFF4A1609)

/** Points de passage : pastille foncée cerclée de blanc. */
val routeWaypoint = Color(0xFF2E6B3F)
val routeWaypointStroke = Color(0xFFFFFFFF)

/**
 * Same value as routeWaypoint; the light theme uses it as primary, while caminoGreenLight serves
 * the dark one.
 */
internal val caminoGreen = Color(0xFF2E6B3F)
internal val caminoGreenLight = Color(0xFF8FC79E)
