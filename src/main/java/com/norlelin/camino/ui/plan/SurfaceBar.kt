/*
 * Draws a surface breakdown as a header, a proportional color strip and a legend. The composable
 * reads the breakdown's ordered types once and walks them twice: first to size a colored segment
 * per class, then to print a swatch and rounded percentage per class. The two private helpers give
 * each class the color and label resource that the strip and legend share.
 */
package com.norlelin.camino.ui.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norlelin.camino.R
import com.norlelin.camino.domain.model.SurfaceBreakdown
import com.norlelin.camino.domain.model.SurfaceType
import kotlin.math.roundToInt

/** Color per surface class. */
private fun color(type: SurfaceType): Color = when (type) {
    SurfaceType.PAVED -> Color(0xFF4A4A4A) // dark grey
    SurfaceType.GRAVEL -> Color(0xFFB08C5A) // tan
    SurfaceType.UNPAVED -> Color(0xFF8B5E3C) // brown
    SurfaceType.UNKNOWN -> Color(0xFFB0B0B0) // light grey
}

/**
 * With no else branch, this when must cover every SurfaceType, so a new class needs an entry here
 * and in color.
 */
private fun labelRes(type: SurfaceType): Int = when (type) {
    SurfaceType.PAVED -> R.string.surface_paved
    SurfaceType.GRAVEL -> R.string.surface_gravel
    SurfaceType.UNPAVED -> R.string.surface_unpaved
    SurfaceType.UNKNOWN -> R.string.surface_unknown
}

/**
 * A horizontal strip of colored segments whose widths match [SurfaceBreakdown.fractionOf], followed by
 * a legend row listing each class with its rounded percentage; classes that round to under 1% are
 * left out of the legend.
 */
@Composable
fun SurfaceBar(
    breakdown: SurfaceBreakdown,
    modifier: Modifier = Modifier,
) {
    val types = breakdown.orderedTypes
    // With no types, nothing is emitted: no header, no strip, no legend, and the caller's modifier
    // takes no space.
    if (types.isEmpty()) return
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.summary_surface),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        // Padding comes before clip, so the 10dp height holds 4dp of top gap and a 6dp strip. The
        // 5dp corners are clipped on that inner strip.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(10.dp)
                .padding(top = 4.dp)
                .clip(RoundedCornerShape(5.dp)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            for (type in types) {
                val fraction = breakdown.fractionOf(type)
                // Row weights must be positive, so zero-fraction classes are skipped rather than
                // given a zero weight. Weights are relative, so the fractions need not sum to 1.
                // For example, 0.6 and 0.3 fill two thirds and one third of the width.
                if (fraction <= 0f) continue
                Box(
                    modifier = Modifier
                        .weight(fraction)
                        .fillMaxHeight()
                        .background(color(type)),
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (type in types) {
                // The fraction is scaled to a whole percent. A fraction of 0.004 gives 0 and is
                // dropped, while 0.006 gives 1 and is shown. So a thin segment can appear in the
                // strip without a legend entry.
                val percent = (breakdown.fractionOf(type) * 100).roundToInt()
                if (percent < 1) continue
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The swatch uses the same color helper as the strip, so legend entries match
                    // their segments.
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(color(type)),
                    )
                    // The surface_percent format receives the localized class label first and the
                    // integer percent second.
                    Text(
                        text = stringResource(R.string.surface_percent, stringResource(labelRes(type)), percent),
                        modifier = Modifier.padding(start = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
