/*
 * Draws a route's elevation chart. sampleElevations turns the per-node elevations into evenly
 * spaced samples along the route's distance. ElevationProfile scales those samples into a filled
 * line on a Canvas and shows the min and max values as labels underneath. Samples are remembered
 * per route, so recomposition does not resample. A route without elevation gets a text note
 * instead of a chart.
 */
package com.norlelin.camino.ui.plan

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norlelin.camino.R
import com.norlelin.camino.domain.model.PlannedRoute
import com.norlelin.camino.ui.format.formatElevation

/**
 * Sets the chart's horizontal resolution regardless of how many nodes the route has.
 */
private const val SAMPLE_COUNT = 160

/**
 * A hand-drawn Canvas elevation profile (no charting dependency), built from
 * elevation samples taken evenly along the route. Degrades to a plain note when
 * there is no elevation at all.
 */
@Composable
fun ElevationProfile(route: PlannedRoute, modifier: Modifier = Modifier) {
    if (!route.hasElevation) {
        Text(
            text = stringResource(R.string.summary_no_elevation),
            modifier = modifier,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        return
    }

    val samples = remember(route) { sampleElevations(route) }
    // Fewer than two samples draws nothing. It also keeps the stepX division by samples.size - 1
    // away from zero.
    if (samples.size < 2) return

    val min = samples.min()
    val max = samples.max()
    // The 10 m floor keeps a flat route from dividing by zero and stops tiny variations filling
    // the full height. For example, min 100 and max 103 give span 10, so 103 plots at 70% of the
    // height from the top.
    val span = (max - min).coerceAtLeast(10.0)

    val lineColor = MaterialTheme.colorScheme.primary
    val fillBrush =
        Brush.verticalGradient(
            colors = listOf(lineColor.copy(alpha = 0.35f), lineColor.copy(alpha = 0.04f)),
        )

    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Canvas(modifier = Modifier.fillMaxWidth().height(88.dp)) {
            // With 160 samples there are 159 intervals, so the last sample lands exactly at
            // size.width.
            val stepX = size.width / (samples.size - 1)

            // Canvas y grows downward, so min maps to the bottom edge and min + span maps to the
            // top.
            fun y(elevation: Double): Float = (size.height * (1.0 - ((elevation - min) / span))).toFloat()

            val line = Path()
            samples.forEachIndexed { i, e ->
                val x = i * stepX
                val yy = y(e)
                if (i == 0) line.moveTo(x, yy) else line.lineTo(x, yy)
            }

            // The fill assumes the line ends at x = size.width, so dropping straight down to the
            // baseline closes the area under the curve.
            val fill = Path().apply {
                addPath(line)
                lineTo(size.width, size.height)
                lineTo(0f, size.height)
                close()
            }

            // The fill is drawn before the stroke so the line stays visible on top of it.
            drawPath(fill, fillBrush)
            drawPath(line, lineColor, style = Stroke(width = 2.dp.toPx()))
            drawLine(
                color = lineColor.copy(alpha = 0.25f),
                start = Offset(0f, size.height),
                end = Offset(size.width, size.height),
                strokeWidth = 1.dp.toPx(),
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = formatElevation(min),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = formatElevation(max),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Evenly resample the route's per-node elevations across its cumulative distance,
 * linearly interpolating between nodes. Null-tolerant: a missing node elevation
 * falls back to the next node's, then to the previous sample, then to 0.
 */
private fun sampleElevations(route: PlannedRoute, sampleCount: Int = SAMPLE_COUNT): List<Double> {
    val cumulative = route.cumulativeDistances
    // No cumulative distances, or a zero total, yields an empty list, which the caller treats as
    // nothing to draw.
    val total = cumulative.lastOrNull() ?: return emptyList()
    if (total <= 0.0) return emptyList()

    val out = ArrayList<Double>(sampleCount)
    var segment = 0
    for (s in 0 until sampleCount) {
        // Targets run from 0 to total inclusive. For example, a total of 1590 m with 160 samples
        // gives 10 m steps.
        val target = s * total / (sampleCount - 1.0)
        // Targets only increase, so segment never moves back and the scan stays linear overall. At
        // the last node, eNext becomes null.
        while (segment < cumulative.lastIndex && cumulative[segment + 1] < target) segment++

        val eNode = route.points[segment].elevationMeters
        val eNext = route.points.getOrNull(segment + 1)?.elevationMeters
        val value =
            when {
                // A missing node elevation takes the next node's value, then the previous sample,
                // then 0.
                eNode == null -> eNext ?: out.lastOrNull() ?: 0.0
                eNext == null -> eNode
                else -> {
                    val segLen = cumulative[segment + 1] - cumulative[segment]
                    // A zero-length segment from repeated points uses frac 0 instead of dividing
                    // by zero.
                    val frac = if (segLen > 0.0) ((target - cumulative[segment]) / segLen).coerceIn(0.0, 1.0) else 0.0
                    eNode + (eNext - eNode) * frac
                }
            }
        out.add(value)
    }
    return out
}
