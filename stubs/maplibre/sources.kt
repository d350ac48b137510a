/*
 * Stand-in for MapLibre's Android map SDK (org.maplibre.android.*), a native renderer that can't load
 * here. This file: map sources, which hold the data they were given.
 */
package org.maplibre.android.style.sources

import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

abstract class Source(val id: String)

/** Tiles fetched from URL templates. */
class RasterSource(id: String, val tiles: List<String>) : Source(id)

/** GeoJSON data; [geoJson] is the last document it was given, null before. */
class GeoJsonSource(id: String) : Source(id) {
    var geoJson: String? = null
        private set

    fun setGeoJson(features: FeatureCollection) {
        geoJson = features.toJson()
    }

    fun setGeoJson(feature: Feature) {
        geoJson = feature.toJson()
    }
}
