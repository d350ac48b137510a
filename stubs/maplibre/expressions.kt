/*
 * Stand-in for MapLibre's Android map SDK (org.maplibre.android.*), a native renderer that can't load
 * here. This file: style expressions, kept as values (an operator and its arguments) and not evaluated.
 */
package org.maplibre.android.style.expressions

open class Expression(val operator: String, vararg arguments: Any) {
    val arguments: List<Any> = arguments.toList()

    /** A match arm: the input value and its output. */
    class Stop(val value: Any, val output: Any)

    override fun toString() = "[$operator${arguments.joinToString("") { ", $it" }}]"

    companion object {
        fun get(key: String) = Expression("get", key)
        fun has(key: String) = Expression("has", key)
        fun literal(value: Any) = Expression("literal", value)
        /**
         * Keeps the color int as it is; MapLibre splits it into rgba components.
         */
        fun color(color: Int) = Expression("rgba", color)
        fun toColor(input: Expression) = Expression("to-color", input)
        fun switchCase(vararg input: Expression) = Expression("case", *input)
        fun stop(value: Any, output: Any) = Stop(value, output)

        /** `match` with its default output first, as the SDK's Java signature takes it. */
        fun match(input: Expression, defaultOutput: Expression, vararg stops: Stop) =
            Expression("match", input, *stops.flatMap { listOf(it.value, it.output) }.toTypedArray(), defaultOutput)
    }
}
