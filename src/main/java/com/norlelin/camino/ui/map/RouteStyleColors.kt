package com.norlelin.camino.ui.map

import androidx.compose.ui.graphics.Color

/** Couleurs des calques de l'itinéraire, des points de passage et de la position sur la carte. */
data class RouteStyleColors(
    val line: Color,
    val casing: Color,
    val waypoint: Color,
    val waypointStroke: Color,
    /** Tirets animés qui montrent le sens du tracé. */
    val flow: Color = Color(0xCCFFFFFF),
    val start: Color = Color(0xFF2E7D32),
    val end: Color = Color(0xFFC62828),
    val userHalo: Color = Color(0x332962FF),
    val userDot: Color = Color(0xFF2962FF),
)
