package com.norlelin.camino.ui.plan

/** Rôle donné à un point choisi par appui long sur la carte. */
enum class MapPointRole { START, VIA, END }
