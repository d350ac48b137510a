/*
 * Stand-in for MapLibre's Android map SDK (org.maplibre.android.*), a native renderer that can't load
 * here. This file: style layers, which hold their paint and layout properties by name.
 */
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

/** A named property value, as PropertyFactory makes them. */
data class PropertyValue<T>(val name: String, val value: T)

abstract class Layer(val id: String) {
    private val properties = linkedMapOf<String, Any?>()

    fun setProperties(vararg values: PropertyValue<*>) {
        values.forEach { properties[it.name] = it.value }
    }

    /** The value last set for [name] (for example "line-color"), or null. */
    fun getProperty(name: String): Any? = properties[name]
}

class LineLayer(id: String, val sourceId: String) : Layer(id) {
    fun withProperties(vararg values: PropertyValue<*>) = apply { setProperties(*values) }
}

class CircleLayer(id: String, val sourceId: String) : Layer(id) {
    fun withProperties(vararg values: PropertyValue<*>) = apply { setProperties(*values) }
}

class SymbolLayer(id: String, val sourceId: String) : Layer(id) {
    fun withProperties(vararg values: PropertyValue<*>) = apply { setProperties(*values) }
}

class RasterLayer(id: String, val sourceId: String) : Layer(id)

object Property {
    const val LINE_CAP_ROUND = "round"
    const val LINE_CAP_BUTT = "butt"
    const val LINE_JOIN_ROUND = "round"
    const val SYMBOL_PLACEMENT_LINE = "line"
    const val ICON_ROTATION_ALIGNMENT_MAP = "map"
    const val VISIBLE = "visible"
    const val NONE = "none"
}

/** Property values under their style-spec names. */
object PropertyFactory {
    /**
     * The int colour is kept as given. MapLibre's lineColor(int), circleColor(int) and
     * circleStrokeColor(int) store it as an rgba string instead. So getProperty returns an Int
     * here where the SDK's value would be a string.
     */
    fun lineColor(color: Int) = PropertyValue("line-color", color)
    fun lineColor(expression: Expression) = PropertyValue("line-color", expression)
    fun lineWidth(width: Float) = PropertyValue("line-width", width)
    fun lineCap(cap: String) = PropertyValue("line-cap", cap)
    fun lineJoin(join: String) = PropertyValue("line-join", join)
    fun lineDasharray(dashes: Array<Float>) = PropertyValue("line-dasharray", dashes)
    fun iconImage(name: String) = PropertyValue("icon-image", name)
    fun symbolPlacement(placement: String) = PropertyValue("symbol-placement", placement)
    fun symbolSpacing(spacing: Float) = PropertyValue("symbol-spacing", spacing)
    fun iconSize(size: Float) = PropertyValue("icon-size", size)
    fun iconRotationAlignment(alignment: String) = PropertyValue("icon-rotation-alignment", alignment)
    fun iconAllowOverlap(allow: Boolean) = PropertyValue("icon-allow-overlap", allow)
    fun iconIgnorePlacement(ignore: Boolean) = PropertyValue("icon-ignore-placement", ignore)
    fun circleRadius(radius: Float) = PropertyValue("circle-radius", radius)
    fun circleRadius(expression: Expression) = PropertyValue("circle-radius", expression)
    fun circleColor(color: Int) = PropertyValue("circle-color", color)
    fun circleColor(expression: Expression) = PropertyValue("circle-color", expression)
    fun circleStrokeWidth(width: Float) = PropertyValue("circle-stroke-width", width)
    fun circleStrokeColor(color: Int) = PropertyValue("circle-stroke-color", color)
    fun visibility(value: String) = PropertyValue("visibility", value)
}
