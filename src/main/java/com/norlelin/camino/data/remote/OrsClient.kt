package com.norlelin.camino.data.remote

import com.norlelin.camino.BuildConfig
import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.ManeuverType
import com.norlelin.camino.domain.model.Place
import com.norlelin.camino.domain.model.PlannedRoute
import com.norlelin.camino.domain.model.RouteProfile
import com.norlelin.camino.domain.model.RouteStep
import com.norlelin.camino.domain.model.SurfaceSection
import com.norlelin.camino.domain.model.SurfaceType
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client HTTP d'OpenRouteService : itinéraires et recherche de lieux. Toute erreur est levée en
 * [OrsException] du type qui convient, avec le texte d'erreur d'ORS en détail.
 */
class OrsClient(
    private val baseUrl: String = BuildConfig.ORS_BASE_URL,
    private val apiKey: String = BuildConfig.ORS_API_KEY,
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** False while the build carries no key, or only the template's placeholder. */
    val hasApiKey: Boolean get() = apiKey.isNotBlank() && apiKey != PLACEHOLDER_KEY

    /** Itinéraire passant par [points], dans l'ordre, pour [profile]. */
    suspend fun directions(profile: RouteProfile, points: List<GeoPoint>): PlannedRoute {
        val body = json.encodeToString(
            OrsDirectionsRequest.serializer(),
            OrsDirectionsRequest(coordinates = points.map { listOf(it.longitude, it.latitude) }),
        )
        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/v2/directions/${profile.orsProfile}/geojson")
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .build()
        val response = execute(request) { json.decodeFromString(OrsDirectionsResponse.serializer(), it) }
        val feature = response.features.firstOrNull() ?: throw OrsException(OrsException.Kind.NO_ROUTE_FOUND)
        return feature.toPlannedRoute(profile, points)
    }

    /** Lieux correspondant à [query], les plus proches de [focus] d'abord quand il est donné. */
    suspend fun searchPlaces(query: String, focus: GeoPoint?, size: Int = SEARCH_SIZE): List<Place> {
        val url = "${baseUrl.trimEnd('/')}/geocode/search".toHttpUrl().newBuilder()
            .addQueryParameter("text", query)
            .addQueryParameter("size", size.toString())
            .apply {
                if (focus != null) {
                    addQueryParameter("focus.point.lat", focus.latitude.toString())
                    addQueryParameter("focus.point.lon", focus.longitude.toString())
                }
            }
            .build()
        val features = execute(Request.Builder().url(url).get().build()) { body ->
            json.decodeFromJsonElement(
                ListSerializer(OrsGeocodeFeature.serializer()),
                json.parseToJsonElement(body).jsonObject.getValue("features"),
            )
        }
        return features.mapNotNull { it.toPlaceOrNull() }
    }

    /** Sends [request] with the key and decodes a successful body with [decode]. */
    private suspend fun <T> execute(request: Request, decode: (String) -> T): T = withContext(Dispatchers.IO) {
        if (!hasApiKey) throw OrsException(OrsException.Kind.MISSING_API_KEY)
        val authorized = request.newBuilder().header("Authorization", apiKey).build()
        val (code, body) = try {
            httpClient.newCall(authorized).execute().use { it.code to it.body?.string().orEmpty() }
        } catch (error: IOException) {
            throw OrsException(OrsException.Kind.NETWORK, error.message, error)
        }
        if (code !in 200..299) throw errorFor(code, body)
        try {
            decode(body)
        } catch (error: IllegalArgumentException) {
            // SerializationException is an IllegalArgumentException too.
            throw OrsException(OrsException.Kind.MALFORMED_RESPONSE, error.message, error)
        } catch (error: NoSuchElementException) {
            throw OrsException(OrsException.Kind.MALFORMED_RESPONSE, error.message, error)
        }
    }

    /** Classe une réponse d'erreur d'après son statut HTTP et le code d'erreur d'ORS. */
    private fun errorFor(code: Int, body: String): OrsException {
        val error = runCatching { json.decodeFromString(OrsErrorResponse.serializer(), body).error }.getOrNull()
        val errorObject = error as? JsonObject
        val detail = (errorObject?.get("message") ?: error as? JsonPrimitive)?.jsonPrimitive?.content
        val orsCode = errorObject?.get("code")?.jsonPrimitive?.content?.toIntOrNull()
        val kind = when {
            code == 401 || code == 403 -> OrsException.Kind.INVALID_API_KEY
            code == 429 -> OrsException.Kind.QUOTA_EXCEEDED
            code == 404 || orsCode in NO_ROUTE_CODES -> OrsException.Kind.NO_ROUTE_FOUND
            else -> OrsException.Kind.SERVER
        }
        return OrsException(kind, detail)
    }

    private companion object {
        const val PLACEHOLDER_KEY = "YOUR_ORS_API_KEY"
        const val SEARCH_SIZE = 8
        /** ORS : itinéraire introuvable (2009), point non routable (2010). */
        val NO_ROUTE_CODES = setOf(2009, 2010)
        val JSON_MEDIA_TYPE = "application/json".toMediaType()
    }
}

/** Convertit une réponse ORS en [PlannedRoute] exploitable par le reste de l'app. */
internal fun OrsFeature.toPlannedRoute(
    profile: RouteProfile,
    requestedPoints: List<GeoPoint>,
): PlannedRoute {
    val points =
        geometry.coordinates.mapNotNull { coordinate ->
            when {
                // ORS coordinates are [longitude, latitude, elevation?], so the order is swapped
                // and entries without both axes are dropped.
                coordinate.size < 2 -> null
                else -> GeoPoint(coordinate[1], coordinate[0], coordinate.getOrNull(2))
            }
        }
    // A route needs at least two usable points; fewer is reported as no route rather than an empty
    // polyline.
    if (points.size < 2) {
        throw OrsException(OrsException.Kind.NO_ROUTE_FOUND)
    }
    val steps = buildSteps(properties.segments, properties.wayPoints)
    // ascent/descent renvoyés par l'API ; repli sur un calcul client si absents.
    val (fallbackAscent, fallbackDescent) = points.elevationDeltas()
    return PlannedRoute(
        points = points,
        steps = steps,
        waypoints = requestedPoints,
        profile = profile,
        distanceMeters = properties.summary.distance,
        durationSeconds = properties.summary.duration,
        ascentMeters = properties.ascent ?: fallbackAscent,
        descentMeters = properties.descent ?: fallbackDescent,
        surfaceSections = properties.extras?.surface?.values.toSurfaceSections(),
    )
}

/**
 * Construit le guidage complet à partir des steps de chaque segment.
 *
 * ORS émet deux types de marqueurs aux frontières de chaque segment : `arrive` en fin
 * et `depart` en début. Aux points de passage intermédiaires, ces marqueurs sont écartés :
 * seuls le départ global (segment 0) et l'arrivée finale (dernier segment) sont conservés ;
 * les autres manœuvres restent visibles.
 *
 * Les indices de points sont décalés pour chaque segment selon `way_points`, puis les steps
 * sont triés par index du premier point.
 */
fun buildSteps(
    segments: List<OrsSegment>,
    segmentStartIndices: List<Int>,
): List<RouteStep> {
    val lastSegment = segments.lastIndex
    return segments.flatMapIndexed { segmentIndex, segment ->
        val offset = segment.offsetFor(segmentStartIndices.getOrNull(segmentIndex))
        segment.steps.mapNotNull { raw ->
            val maneuver = ManeuverType.fromOrsType(raw.type)
            // Dropping only these markers keeps a single departure and a single arrival for the
            // whole route, even with several waypoints.
            val isIntermediateMarker =
                (maneuver == ManeuverType.DEPART && segmentIndex != 0) ||
                    (maneuver == ManeuverType.ARRIVE && segmentIndex != lastSegment)
            if (isIntermediateMarker) {
                null
            } else {
                RouteStep(
                    instruction = raw.instruction,
                    maneuver = maneuver,
                    distanceMeters = raw.distance,
                    durationSeconds = raw.duration,
                    roadName = raw.name?.takeIf { it.isNotBlank() && it != "-" },
                    exitNumber = raw.exitNumber,
                    firstPointIndex = (raw.wayPoints.getOrNull(0) ?: 0) + offset,
                    lastPointIndex = (raw.wayPoints.getOrNull(1) ?: 0) + offset,
                )
            }
        }
    }.sortedBy { it.firstPointIndex }
}

/**
 * Décalage à ajouter aux indices locaux du segment pour les projeter sur la géométrie fusionnée.
 * Si le premier step du segment porte un indice inférieur à l'index de début du segment
 * (`way_points`), les indices sont considérés comme relatifs au segment et décalés de cet index ;
 * sinon aucun décalage n'est appliqué.
 */
private fun OrsSegment.offsetFor(
    segmentStartIndex: Int?,
): Int {
    segmentStartIndex ?: return 0
    if (segmentStartIndex == 0) return 0
    val firstIndex = steps.firstOrNull()?.wayPoints?.getOrNull(0) ?: return 0
    // Example: segment starting at point 40 whose first step begins at 0 gets offset 40; if it
    // begins at 40, the indices are already global and the offset is 0.
    return if (firstIndex < segmentStartIndex) segmentStartIndex else 0
}

/** `[déb, fin, code]` ORS → [SurfaceSection]. Triplets incomplets ignorés par robustesse. */
private fun List<List<Double>>?.toSurfaceSections(): List<SurfaceSection> =
    orEmpty().mapNotNull { chunk ->
        if (chunk.size < 3) {
            null
        } else {
            SurfaceSection(
                firstPointIndex = chunk[0].toInt(),
                lastPointIndex = chunk[1].toInt(),
                surface = SurfaceType.fromOrsCode(chunk[2].toInt()),
            )
        }
    }

/**
 * Cumuls de dénivelé (montée, descente) calculés depuis l'élévation, avec un filtre de bruit
 * : les variations inférieures au seuil ne sont pas comptées.
 */
fun List<GeoPoint>.elevationDeltas(noiseThresholdMeters: Double = 1.0): Pair<Double, Double> {
    var ascent = 0.0
    var descent = 0.0
    // Point de référence = dernière élévation retenue. Un delta n'est ajouté qu'après
    // avoir dépassé le seuil par rapport à ce seul point, ce qui forme une hystérésis.
    var reference = firstOrNull()?.elevationMeters ?: return 0.0 to 0.0
    // Example with threshold 1.0: 100, 100.6, 101.2 adds 1.2 of ascent in one step, whereas
    // summing raw deltas would count two sub-threshold changes.
    for (point in this) {
        // Points without elevation are skipped without moving the reference, so the next delta
        // spans the gap.
        val elevation = point.elevationMeters ?: continue
        val delta = elevation - reference
        when {
            delta > noiseThresholdMeters -> {
                ascent += delta
                reference = elevation
            }
            delta < -noiseThresholdMeters -> {
                descent -= delta
                reference = elevation
            }
        }
    }
    return ascent to descent
}

/** Convertit une feature de géocodage ORS en [Place], ou null si incomplète. */
internal fun OrsGeocodeFeature.toPlaceOrNull(): Place? {
    val coords = geometry.coordinates
    if (coords.size < 2) return null
    // A display name is required; the label is used only when name is absent.
    val name = properties.name ?: properties.label ?: return null
    val detail =
        listOfNotNull(properties.locality, properties.region, properties.country)
            .distinct()
            .joinToString(", ")
    return Place(
        label = name,
        detail = detail.takeIf { it.isNotBlank() },
        point = GeoPoint(latitude = coords[1], longitude = coords[0]),
    )
}
