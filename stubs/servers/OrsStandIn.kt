/*
 * Stand-in for OpenRouteService (directions and geocoding), which can't be reached here. It is not
 * ORS: it answers the two calls Camino makes, on 127.0.0.1, with the same JSON shapes.
 *
 * - POST /v2/directions/{profile}/geojson: joins the requested coordinates with straight legs cut
 *   every 75 m at most; distances by great circle; duration at a speed per profile (road 7 m/s,
 *   regular 5, mountain 4, hiking 1.25); elevation from the formula, standing in for a DEM:
 *       ele(lat, lon) = 250 + 150·sin(30·lat)·cos(30·lon) + 40·sin(97·lat + 61·lon)   m, lat and lon in degrees
 *   ascent/descent summed from it; way_points; per leg a depart (11) and an arrive (10), and at each
 *   via a turn typed from the change of heading, with French instructions; surface extras (the first
 *   half of each leg paved, the rest by profile). Fewer than two coordinates: ORS's 400 error shape;
 *   a coordinate outside the covered area (Europe): ORS's 404 "no routable point".
 * - GET /geocode/search?text=…&size=…&focus.point.lat=…&focus.point.lon=…: looks the text up, case and
 *   accent blind, in the towns of stubs/places.csv, nearest to the focus first.
 * Without an Authorization header both answer 403, as ORS does without a key.
 *
 * Start: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.norlelin.camino.stubs.OrsStandInKt -Dexec.arguments=8089
 */
package com.norlelin.camino.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class OrsStandIn(port: Int = 0, placesFile: File = File("stubs/places.csv")) : AutoCloseable {

    private class Town(val name: String, val region: String, val country: String, val lat: Double, val lon: Double)

    private val towns = placesFile.readLines().drop(1).filter { it.isNotBlank() }.map { line ->
        val (name, region, country, lat, lon) = line.split(';')
        Town(name, region, country, lat.toDouble(), lon.toDouble())
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        // Any non-blank Authorization value passes here, and the api_key query parameter is not
        // read. ORS checks that the key is valid and also accepts it as api_key on GET requests.
        if (exchange.requestHeaders.getFirst("Authorization").isNullOrBlank()) {
            return reply(exchange, 403, buildJsonObject { put("error", "Access to this API has been disallowed") })
        }
        val directions = Regex("/v2/directions/([a-z-]+)/geojson").matchEntire(path)
        when {
            directions != null && exchange.requestMethod == "POST" ->
                directions(exchange, directions.groupValues[1], exchange.requestBody.readBytes().decodeToString())
            path == "/geocode/search" -> search(exchange, query(exchange))
            else -> reply(exchange, 404, buildJsonObject { put("error", "Not found") })
        }
    }

    private fun directions(exchange: HttpExchange, profile: String, body: String) {
        // Only these four profiles are served, and any other gets this 400. ORS also routes
        // profiles such as driving-car, foot-walking and cycling-electric.
        val speed = SPEEDS[profile] ?: return reply(exchange, 400, orsError(2003, "Parameter 'profile' has incorrect value: $profile"))
        // Only "coordinates" is read from the body. ORS also honours request fields such as
        // instructions, language, elevation, extra_info, radiuses and options, and all of these
        // are ignored here.
        val coordinates = runCatching {
            Json.parseToJsonElement(body).jsonObject.getValue("coordinates").jsonArray.map { c ->
                c.jsonArray.let { it[1].jsonPrimitive.double to it[0].jsonPrimitive.double }
            }
        }.getOrNull()
        if (coordinates == null || coordinates.size < 2) {
            return reply(exchange, 400, orsError(2003, "Parameter 'coordinates' is invalid: at least two coordinates are needed"))
        }
        coordinates.forEachIndexed { i, (lat, lon) ->
            if (lat !in 34.0..72.0 || lon !in -25.0..45.0) {
                return reply(exchange, 404, orsError(2010, "Could not find routable point within a radius of 350.0 meters of specified coordinate $i: $lon $lat."))
            }
        }

        // Geometry: each leg cut into pieces of 75 m at most; the legs share their end points.
        val line = mutableListOf(coordinates.first())
        val wayPoints = mutableListOf(0)
        for ((from, to) in coordinates.zipWithNext()) {
            val pieces = maxOf(1, ceil(distance(from, to) / 75.0).toInt())
            for (k in 1..pieces) {
                val t = k.toDouble() / pieces
                line.add(from.first + (to.first - from.first) * t to from.second + (to.second - from.second) * t)
            }
            wayPoints.add(line.lastIndex)
        }
        val elevations = line.map { (lat, lon) -> elevation(lat, lon) }
        var ascent = 0.0
        var descent = 0.0
        elevations.zipWithNext { a, b -> if (b > a) ascent += b - a else descent += a - b }
        val total = line.zipWithNext { a, b -> distance(a, b) }.sum()

        // Instructions here are always French and always present. ORS writes them in the requested
        // language, English by default, and leaves them out when the request sets instructions to
        // false.
        val segments = buildJsonArray {
            for (leg in 0 until wayPoints.lastIndex) {
                val start = wayPoints[leg]
                val end = wayPoints[leg + 1]
                val length = distance(coordinates[leg], coordinates[leg + 1])
                val last = leg == wayPoints.lastIndex - 1
                addJsonObject {
                    put("distance", length)
                    put("duration", length / speed)
                    putJsonArray("steps") {
                        if (leg == 0) {
                            add(step(length, speed, 11, "Partez vers ${compass(bearing(coordinates[0], coordinates[1]))}", start, end))
                        } else {
                            add(step(0.0, speed, 11, "Repartez", start, start))
                            val turn = normalize(bearing(coordinates[leg], coordinates[leg + 1]) - bearing(coordinates[leg - 1], coordinates[leg]))
                            val (type, text) = turnOf(turn)
                            add(step(length, speed, type, text, start, end))
                        }
                        add(step(0.0, speed, 10, if (last) "Vous êtes arrivé à destination" else "Vous êtes arrivé à l'étape", end, end))
                    }
                }
            }
        }
        val surfaces = buildJsonArray {
            for (leg in 0 until wayPoints.lastIndex) {
                val start = wayPoints[leg]
                val end = wayPoints[leg + 1]
                val middle = (start + end) / 2
                if (middle > start) addJsonArray { add(start); add(middle); add(3) }
                addJsonArray { add(middle); add(end); add(SURFACES.getValue(profile)) }
            }
        }
        // The coordinates always carry a third value (elevation), and ascent, descent and the
        // surface extras are always included. ORS sends 3D coordinates, ascent and descent only
        // when the request sets elevation to true, and sends surface extras only when extra_info
        // lists surface.
        reply(exchange, 200, buildJsonObject {
            put("type", "FeatureCollection")
            putJsonArray("features") {
                addJsonObject {
                    put("type", "Feature")
                    putJsonObject("geometry") {
                        put("type", "LineString")
                        putJsonArray("coordinates") {
                            line.forEachIndexed { i, (lat, lon) -> addJsonArray { add(lon); add(lat); add(elevations[i]) } }
                        }
                    }
                    putJsonObject("properties") {
                        putJsonObject("summary") { put("distance", total); put("duration", total / speed) }
                        put("ascent", ascent)
                        put("descent", descent)
                        putJsonArray("way_points") { wayPoints.forEach { add(it) } }
                        put("segments", segments)
                        putJsonObject("extras") { putJsonObject("surface") { put("values", surfaces) } }
                    }
                }
            }
        })
    }

    private fun search(exchange: HttpExchange, params: Map<String, String>) {
        val text = normalize(params["text"].orEmpty())
        val size = params["size"]?.toIntOrNull() ?: 10
        val focusLat = params["focus.point.lat"]?.toDoubleOrNull()
        val focusLon = params["focus.point.lon"]?.toDoubleOrNull()
        // Blank text gives an empty collection here. ORS geocoding requires text and answers with
        // an error without it. ORS ranks results by relevance, with the focus point only favouring
        // nearby results, whereas this sorts strictly by distance.
        val found = towns.filter { text.isNotBlank() && normalize(it.name).contains(text) }
            .sortedWith(
                if (focusLat != null && focusLon != null) compareBy { distance(focusLat to focusLon, it.lat to it.lon) }
                else compareBy { it.name },
            )
            .take(size)
        reply(exchange, 200, buildJsonObject {
            put("type", "FeatureCollection")
            putJsonArray("features") {
                for (town in found) addJsonObject {
                    put("type", "Feature")
                    putJsonObject("geometry") { put("type", "Point"); putJsonArray("coordinates") { add(town.lon); add(town.lat) } }
                    putJsonObject("properties") {
                        put("name", town.name)
                        put("label", "${town.name}, ${town.region}, ${town.country}")
                        put("locality", town.name)
                        put("region", town.region)
                        put("country", town.country)
                    }
                }
            }
        })
    }

    private fun step(distance: Double, speed: Double, type: Int, instruction: String, from: Int, to: Int) = buildJsonObject {
        put("distance", distance)
        put("duration", distance / speed)
        put("type", type)
        put("instruction", instruction)
        put("name", "-")
        putJsonArray("way_points") { add(from); add(to) }
    }

    private fun orsError(code: Int, message: String) = buildJsonObject {
        putJsonObject("error") { put("code", code); put("message", message) }
        putJsonObject("info") { put("engine", buildJsonObject { put("version", "stand-in") }) }
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (key, value) = it.split('=', limit = 2)
            URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }

    private fun reply(exchange: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private companion object {
        val SPEEDS = mapOf("cycling-road" to 7.0, "cycling-regular" to 5.0, "cycling-mountain" to 4.0, "foot-hiking" to 1.25)
        /** ORS surface codes of the second half of each leg: asphalt, gravel, ground, path. */
        val SURFACES = mapOf("cycling-road" to 3, "cycling-regular" to 8, "cycling-mountain" to 11, "foot-hiking" to 17)

        fun elevation(lat: Double, lon: Double) = 250 + 150 * sin(30 * lat) * cos(30 * lon) + 40 * sin(97 * lat + 61 * lon)

        fun distance(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
            val dLat = Math.toRadians(b.first - a.first)
            val dLon = Math.toRadians(b.second - a.second)
            val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(a.first)) * cos(Math.toRadians(b.first)) * sin(dLon / 2).pow(2)
            return 2 * 6_371_000.0 * asin(sqrt(h))
        }

        fun bearing(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
            val lat1 = Math.toRadians(a.first)
            val lat2 = Math.toRadians(b.first)
            val dLon = Math.toRadians(b.second - a.second)
            return Math.toDegrees(atan2(sin(dLon) * cos(lat2), cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)))
        }

        fun normalize(angle: Double): Double = ((angle % 360 + 540) % 360) - 180

        fun compass(bearing: Double) = listOf("le nord", "le nord-est", "l'est", "le sud-est", "le sud", "le sud-ouest", "l'ouest", "le nord-ouest")[
            (((bearing + 360 + 22.5) % 360) / 45).toInt()]

        /** ORS step type and French instruction for a change of heading (positive to the right). */
        fun turnOf(turn: Double): Pair<Int, String> {
            val side = if (turn > 0) "droite" else "gauche"
            val right = turn > 0
            return when {
                abs(turn) < 22 -> 6 to "Continuez tout droit"
                abs(turn) < 45 -> (if (right) 5 else 4) to "Serrez à $side"
                abs(turn) < 110 -> (if (right) 1 else 0) to "Tournez à $side"
                abs(turn) < 155 -> (if (right) 3 else 2) to "Tournez franchement à $side"
                else -> 9 to "Faites demi-tour"
            }
        }

        fun normalize(text: String): String =
            Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase().trim()
    }
}

fun main(args: Array<String>) {
    val standIn = OrsStandIn(port = args.getOrNull(0)?.toInt() ?: 8089)
    println("OpenRouteService stand-in on ${standIn.url}")
    Thread.currentThread().join()
}
