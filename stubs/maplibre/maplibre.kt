/*
 * Stand-in for MapLibre's Android map SDK (org.maplibre.android.*), a native renderer that can't load
 * here. This file: the library's entry point, which the stand-in needs no setup for.
 */
package org.maplibre.android

import android.content.Context

object MapLibre {
    /**
     * Does no setup here, unlike MapLibre, whose getInstance initialises the library before any
     * map view is made.
     */
    @JvmStatic
    fun getInstance(context: Context): MapLibre = this
}
