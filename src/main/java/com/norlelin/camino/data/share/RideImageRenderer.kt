/*
 * Draws one ride onto a fixed 1080×1350 bitmap and returns it as PNG bytes. render fills the
 * background, then drawTrack projects the points into a box below the top margin and strokes them,
 * then drawTexts lays out the name and a two-by-two grid of stats under that box. Finally the
 * bitmap is compressed and recycled. Paints are created anew for each draw, and nothing is kept
 * between renders.
 */
package com.norlelin.camino.data.share

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import com.norlelin.camino.data.db.RideEntity
import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.ride.RouteShape
import com.norlelin.camino.ui.format.formatDistance
import com.norlelin.camino.ui.format.formatDuration
import com.norlelin.camino.ui.format.formatElevation
import com.norlelin.camino.ui.format.formatSpeed
import java.io.ByteArrayOutputStream

/**
 * Génère une image PNG (1080×1350) d'une sortie pour le partage :
 * le tracé en rouge sur fond clair, avec les statistiques et la marque.
 */
object RideImageRenderer {

    private const val WIDTH = 1080
    private const val HEIGHT = 1350
    private const val MARGIN = 72f
    /**
     * Height of the track box; every text baseline in drawTexts is placed relative to its bottom
     * edge.
     */
    private const val TRACK_HEIGHT = 620f

    private val BACKGROUND = Color.parseColor("#F7F3EC")
    private val TRACK_COLOR = Color.parseColor("#B03A1E")
    private val TEXT_COLOR = Color.parseColor("#16201A")
    private val MUTED_COLOR = Color.parseColor("#6B7A6E")

    fun render(ride: RideEntity, points: List<GeoPoint>): ByteArray {
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(BACKGROUND)

        drawTrack(canvas, points)
        drawTexts(canvas, ride)

        // The bitmap is recycled only after compress has written it, and it is not touched
        // afterwards.
        return ByteArrayOutputStream().use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            bitmap.recycle()
            output.toByteArray()
        }
    }

    private fun drawTrack(canvas: Canvas, points: List<GeoPoint>) {
        // With fewer than two points there is no segment to draw, so the image carries only the
        // texts.
        if (points.size < 2) return
        // The box is 1080 − 2×72 = 936 wide and 620 high; the projected coordinates are relative
        // to this box, so MARGIN is added to each one below.
        val shape = RouteShape.project(
            points,
            width = WIDTH - MARGIN * 2,
            height = TRACK_HEIGHT,
            padding = 24f,
        )
        val path = Path()
        shape.forEachIndexed { index, point ->
            val x = point.x + MARGIN
            val y = point.y + MARGIN
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        // The wider white stroke is drawn first so it shows as a 5 px halo on each side of the 12
        // px red line; reversing the order would hide the red line.
        canvas.drawPath(path, strokePaint(Color.WHITE, 22f))
        canvas.drawPath(path, strokePaint(TRACK_COLOR, 12f))
    }

    private fun drawTexts(canvas: Canvas, ride: RideEntity) {
        val title = textPaint(size = 48f, style = Typeface.BOLD, color = TEXT_COLOR)
        val label = textPaint(size = 28f, style = Typeface.NORMAL, color = MUTED_COLOR)
        val value = textPaint(size = 66f, style = Typeface.BOLD, color = TEXT_COLOR)

        // Title baseline at 72 + 620 + 90 = 782.
        var y = MARGIN + TRACK_HEIGHT + 90f
        canvas.drawText(ride.name, MARGIN, y, title)

        // Stat rows sit at baselines 892 and 1052.
        y += 110f
        // column = 936 / 2 = 468, so the second column starts at x = 540.
        val column = (WIDTH - MARGIN * 2) / 2

        drawStat(canvas, MARGIN, y, "Distance", formatDistance(ride.distanceMeters), label, value)
        drawStat(canvas, MARGIN + column, y, "Durée", formatDuration(ride.movingTimeSeconds), label, value)

        y += 160f
        drawStat(canvas, MARGIN, y, "Dénivelé +", formatElevation(ride.ascentMeters), label, value)
        drawStat(canvas, MARGIN + column, y, "Moyenne", formatSpeed(ride.averageSpeedMetersPerSecond), label, value)

        // Brand text baseline at 1350 − 36 = 1314, near the bottom edge.
        canvas.drawText("Camino", MARGIN, HEIGHT - 36f, textPaint(size = 30f, style = Typeface.BOLD, color = TRACK_COLOR))
    }

    /** Dessine un libellé au-dessus de sa valeur. */
    private fun drawStat(
        canvas: Canvas,
        x: Float,
        y: Float,
        labelText: String,
        valueText: String,
        labelPaint: Paint,
        valuePaint: Paint,
    ) {
        canvas.drawText(labelText, x, y, labelPaint)
        // The value baseline is 72 px below the label, e.g. 892 → 964 for the first row.
        canvas.drawText(valueText, x, y + 72f, valuePaint)
    }

    private fun strokePaint(color: Int, width: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeWidth = width
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private fun textPaint(size: Float, style: Int, color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        textSize = size
        typeface = Typeface.create(Typeface.DEFAULT, style)
    }
}
