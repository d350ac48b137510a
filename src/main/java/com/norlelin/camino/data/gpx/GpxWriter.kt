/*
 * Builds a GPX 1.1 document as one string: a single named track with one segment. Each point
 * carries lat and lon attributes, an optional ele element and a UTC time element. Numbers are
 * appended in Kotlin's default Double formatting.
 */
package com.norlelin.camino.data.gpx

import com.norlelin.camino.domain.ride.RecordedPoint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Écriture d'une sortie en GPX 1.1 : une trace nommée, ses points avec altitude et heure UTC. */
object GpxWriter {

    fun write(name: String, points: List<RecordedPoint>): String {
        // Locale.ROOT keeps the digits ASCII on any device locale, and the UTC zone matches the
        // literal Z. For example, timestamp 0 formats as 1970-01-01T00:00:00Z.
        val time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            append("<gpx version=\"1.1\" creator=\"Camino\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
            append("  <trk>\n    <name>").append(escape(name)).append("</name>\n    <trkseg>\n")
            for (recorded in points) {
                val point = recorded.point
                append("      <trkpt lat=\"").append(point.latitude).append("\" lon=\"").append(point.longitude).append("\">")
                point.elevationMeters?.let { append("<ele>").append(it).append("</ele>") }
                append("<time>").append(time.format(Date(recorded.timestampMillis))).append("</time></trkpt>\n")
            }
            append("    </trkseg>\n  </trk>\n</gpx>\n")
        }
    }

    /**
     * The ampersand is replaced first, so the entities produced by the later replacements are not
     * escaped a second time.
     */
    private fun escape(text: String) = text
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
