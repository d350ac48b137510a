/*
 * Turns a GPX stream into a PlannedRoute. parse walks the document once with a pull parser,
 * collecting every trkpt or rtept as a GeoPoint along with the first track or route name. read
 * then derives distance, climb and descent, turn steps, and a duration at an assumed 5 m/s. Parse
 * errors become MALFORMED, I/O errors UNREADABLE, and fewer than two points EMPTY. The route's
 * waypoints are just its first and last points.
 */
package com.norlelin.camino.data.gpx

import android.util.Xml
import com.norlelin.camino.data.remote.elevationDeltas
import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.PlannedRoute
import com.norlelin.camino.domain.model.RouteProfile
import com.norlelin.camino.domain.navigation.RouteStepGenerator
import java.io.IOException
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/** Lecture d'une trace GPX (trk/trkseg/trkpt ou rte/rtept) en itinéraire prêt à suivre. */
object GpxReader {

    /** Vitesse moyenne supposée pour estimer la durée d'une trace : 5 m/s ≈ 18 km/h. */
    private const val AVERAGE_SPEED_METERS_PER_SECOND = 5.0

    /** Nom donné à une trace qui n'en porte pas. */
    private const val DEFAULT_NAME = "Trace GPX"

    fun read(input: InputStream, profile: RouteProfile): PlannedRoute {
        val (name, points) = parse(input)
        if (points.size < 2) throw GpxException(GpxException.Kind.EMPTY)
        // Sum of the distances between consecutive points. For a 10 000 m trace, the duration
        // below is 10000 / 5 = 2000 s.
        val distance = points.zipWithNext { a, b -> a.distanceTo(b) }.sum()
        val (ascent, descent) = points.elevationDeltas()
        return PlannedRoute(
            points = points,
            steps = RouteStepGenerator.generate(points, AVERAGE_SPEED_METERS_PER_SECOND),
            waypoints = listOf(points.first(), points.last()),
            profile = profile,
            distanceMeters = distance,
            durationSeconds = distance / AVERAGE_SPEED_METERS_PER_SECOND,
            ascentMeters = ascent,
            descentMeters = descent,
            name = name?.takeIf { it.isNotBlank() } ?: DEFAULT_NAME,
        )
    }

    /** The first track or route name met, and every trkpt / rtept in file order. */
    private fun parse(input: InputStream): Pair<String?, List<GeoPoint>> {
        val parser = Xml.newPullParser()
        val points = mutableListOf<GeoPoint>()
        var name: String? = null
        try {
            parser.setInput(input, null)
            // lat, lon and ele hold the point being read. They are reset at each trkpt or rtept
            // start tag and flushed into points at its end tag.
            var lat = 0.0
            var lon = 0.0
            var ele: Double? = null
            var inPoint = false
            // parent is set at the first trk or rte and never cleared, so a name that appears
            // before any track or route, such as one in metadata, is skipped.
            var parent: String? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                when (parser.eventType) {
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "trk", "rte" -> parent = parser.name
                        "trkpt", "rtept" -> {
                            // A point without a parsable lat or lon fails the whole file as
                            // MALFORMED instead of being skipped.
                            lat = parser.getAttributeValue(null, "lat")?.toDoubleOrNull() ?: throw malformed()
                            lon = parser.getAttributeValue(null, "lon")?.toDoubleOrNull() ?: throw malformed()
                            ele = null
                            inPoint = true
                        }
                        "ele" -> if (inPoint) ele = parser.nextText().trim().toDoubleOrNull()
                        "name" -> if (!inPoint && parent != null && name == null) name = parser.nextText().trim()
                    }
                    // A point is added on its closing tag, so an ele child read after the opening
                    // tag is included. An ele that does not parse leaves the elevation null.
                    XmlPullParser.END_TAG -> if (parser.name == "trkpt" || parser.name == "rtept") {
                        points.add(GeoPoint(lat, lon, ele))
                        inPoint = false
                    }
                }
            }
        } catch (error: XmlPullParserException) {
            throw GpxException(GpxException.Kind.MALFORMED, error)
        } catch (error: IOException) {
            throw GpxException(GpxException.Kind.UNREADABLE, error)
        }
        return name to points
    }

    private fun malformed() = GpxException(GpxException.Kind.MALFORMED)
}
