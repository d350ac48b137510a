package com.norlelin.camino.domain.model

/** A named place with an optional detail line and its location. */
data class Place(val label: String, val detail: String? = null, val point: GeoPoint)
