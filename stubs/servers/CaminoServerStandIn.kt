/*
 * Stand-in for the personal Camino server, which can't be had here. It is not that server: it keeps
 * everything in memory and answers, on 127.0.0.1, the calls Camino makes (paths in the README):
 * accounts (a registration waits for an administrator's approval), bearer tokens, uploaded rides with
 * their ids, share links and their public page, the routes of an account (loaded at start from GPX or
 * JSON files) and the latest app version with its APK (files given at start).
 *
 * Start: mvn -B -q test-compile exec:java -Dexec.classpathScope=test \
 *          -Dexec.mainClass=com.norlelin.camino.stubs.CaminoServerStandInKt \
 *          -Dexec.arguments="8090,--account,moi@example.org:secret:Moi,--route,moi@example.org=stubs/data/boucle.gpx"
 * Options: --account email:password:name (already approved), --route email=file.gpx|file.json,
 *          --apk file --version-code N --version-name X, --admin-token T (default "admin").
 * Approve a pending account: curl -X POST -H 'X-Admin-Token: admin' -d '{"email":"…"}' http://127.0.0.1:8090/api/admin/approve
 */
package com.norlelin.camino.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class CaminoServerStandIn(
    port: Int = 0,
    private val adminToken: String = "admin",
    private val apk: File? = null,
    private val versionCode: Int = 0,
    private val versionName: String = "",
) : AutoCloseable {

    private class Account(val email: String, val password: String, val displayName: String, var approved: Boolean)
    private class Ride(val id: Long, val owner: String, val upload: JsonObject, var shareSlug: String? = null, var shareRadius: Int = 0)

    private val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, String>()
    private val rides = mutableMapOf<Long, Ride>()
    private val routes = mutableMapOf<Long, Pair<String, JsonObject>>()
    private val ids = AtomicLong(1)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange -> try { synchronized(this@CaminoServerStandIn) { handle(exchange) } } finally { exchange.close() } }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    /** An account that can log in at once. */
    fun addAccount(email: String, password: String, displayName: String) {
        accounts[email] = Account(email, password, displayName, approved = true)
    }

    fun approve(email: String) {
        accounts.getValue(email).approved = true
    }

    /** Rides uploaded so far, as the JSON they were sent as. */
    fun uploadedRides(): List<JsonObject> = synchronized(this) { rides.values.map { it.upload } }

    /** Adds a route to [email]'s account from a GPX track or a JSON route (the shape of GET /api/routes/{id}). */
    fun addRoute(email: String, file: File) {
        val id = ids.getAndIncrement()
        val route = if (file.extension == "json") {
            JsonObject(Json.parseToJsonElement(file.readText()).jsonObject + ("id" to JsonPrimitive(id)))
        } else {
            routeFromGpx(id, file)
        }
        routes[id] = email to route
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val body by lazy { runCatching { Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject }.getOrNull() }
        val shared = Regex("/s/([\\w-]+)").matchEntire(path)
        when {
            path == "/api/auth/register" && method == "POST" -> register(exchange, body)
            path == "/api/auth/login" && method == "POST" -> login(exchange, body)
            path == "/api/admin/approve" && method == "POST" -> {
                val email = body?.get("email")?.jsonPrimitive?.content
                val account = accounts[email]
                when {
                    exchange.requestHeaders.getFirst("X-Admin-Token") != adminToken -> error(exchange, 401, "unauthorized")
                    account == null -> error(exchange, 404, "not_found")
                    else -> { account.approved = true; reply(exchange, 204, null) }
                }
            }
            path == "/api/app/latest" && method == "GET" ->
                if (apk == null) error(exchange, 404, "no_release") else reply(exchange, 200, buildJsonObject {
                    put("versionCode", versionCode)
                    put("versionName", versionName)
                    put("downloadUrl", "$url/api/app/apk")
                    put("sizeBytes", apk.length())
                })
            path == "/api/app/apk" && apk != null -> sendBytes(exchange, "application/vnd.android.package-archive", apk.readBytes())
            path == "/telecharger" -> sendBytes(
                exchange, "text/html; charset=utf-8",
                "<html><body><h1>Camino</h1><p><a href=\"/api/app/apk\">Télécharger Camino $versionName</a></p></body></html>".toByteArray(),
            )
            shared != null -> {
                val ride = rides.values.firstOrNull { it.shareSlug == shared.groupValues[1] }
                if (ride == null) error(exchange, 404, "not_found") else sendBytes(
                    exchange, "text/html; charset=utf-8",
                    "<html><body><h1>${ride.upload["name"]?.jsonPrimitive?.content}</h1></body></html>".toByteArray(),
                )
            }
            path.startsWith("/api/") -> {
                val email = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
                    ?: return error(exchange, 401, "unauthorized")
                authorized(exchange, method, path, email, body)
            }
            else -> error(exchange, 404, "not_found")
        }
    }

    private fun register(exchange: HttpExchange, body: JsonObject?) {
        val email = body?.get("email")?.jsonPrimitive?.content?.trim()
        val password = body?.get("password")?.jsonPrimitive?.content
        if (email.isNullOrBlank() || '@' !in email || password.isNullOrEmpty()) return error(exchange, 400, "invalid_request")
        if (email in accounts) return error(exchange, 409, "email_taken", "Cet e-mail a déjà un compte.")
        accounts[email] = Account(email, password, body["displayName"]?.jsonPrimitive?.content ?: email, approved = false)
        reply(exchange, 201, buildJsonObject {
            put("approved", false)
            put("message", "Compte créé : il attend la validation de l'administrateur.")
            put("session", JsonNull)
        })
    }

    private fun login(exchange: HttpExchange, body: JsonObject?) {
        val account = accounts[body?.get("email")?.jsonPrimitive?.content?.trim()]
        if (account == null || account.password != body?.get("password")?.jsonPrimitive?.content) {
            return error(exchange, 401, "invalid_credentials", "E-mail ou mot de passe incorrect.")
        }
        if (!account.approved) return error(exchange, 403, "pending_approval", "Compte en attente de validation.")
        val token = UUID.randomUUID().toString()
        tokens[token] = account.email
        reply(exchange, 200, buildJsonObject { put("token", token); put("displayName", account.displayName) })
    }

    private fun authorized(exchange: HttpExchange, method: String, path: String, email: String, body: JsonObject?) {
        val share = Regex("/api/rides/(\\d+)/share").matchEntire(path)
        val route = Regex("/api/routes/(\\d+)").matchEntire(path)
        when {
            path == "/api/auth/logout" && method == "POST" -> {
                tokens.values.removeAll { it == email }
                reply(exchange, 204, null)
            }
            path == "/api/rides" && method == "POST" -> {
                val upload = body?.takeIf { it["points"] is JsonArray && it["name"] is JsonPrimitive }
                    ?: return error(exchange, 400, "invalid_ride")
                val ride = Ride(ids.getAndIncrement(), email, upload)
                rides[ride.id] = ride
                reply(exchange, 201, summary(ride))
            }
            share != null -> {
                val ride = rides[share.groupValues[1].toLong()]?.takeIf { it.owner == email } ?: return error(exchange, 404, "not_found")
                if (method == "DELETE") {
                    ride.shareSlug = null
                    return reply(exchange, 204, null)
                }
                ride.shareSlug = UUID.randomUUID().toString().take(8)
                ride.shareRadius = body?.get("privacyRadiusMeters")?.jsonPrimitive?.intOrNull ?: DEFAULT_PRIVACY_RADIUS
                val days = body?.get("expiresInDays")?.jsonPrimitive?.longOrNull
                reply(exchange, 200, buildJsonObject {
                    put("url", "$url/s/${ride.shareSlug}")
                    put("expiresAt", days?.let { System.currentTimeMillis() + it * 86_400_000L })
                    put("privacyRadiusMeters", ride.shareRadius)
                })
            }
            path == "/api/routes" && method == "GET" -> reply(exchange, 200, buildJsonArray {
                routes.filterValues { it.first == email }.forEach { (id, value) ->
                    val r = value.second
                    add(buildJsonObject {
                        put("id", id)
                        put("name", r.getValue("name"))
                        put("profile", r.getValue("profile"))
                        put("createdAt", r["createdAt"] ?: JsonPrimitive(0))
                        put("distanceMeters", r.getValue("distanceMeters"))
                        put("ascentMeters", r.getValue("ascentMeters"))
                    })
                }
            })
            route != null && method == "GET" -> {
                val found = routes[route.groupValues[1].toLong()]?.takeIf { it.first == email } ?: return error(exchange, 404, "not_found")
                reply(exchange, 200, found.second)
            }
            else -> error(exchange, 404, "not_found")
        }
    }

    private fun summary(ride: Ride) = buildJsonObject {
        val u = ride.upload
        put("id", ride.id)
        put("name", u.getValue("name"))
        put("profile", u["profile"] ?: JsonPrimitive("GRAVEL"))
        put("startedAt", u["startedAtMillis"]?.jsonPrimitive?.long ?: 0L)
        put("endedAt", u["endedAtMillis"]?.jsonPrimitive?.long ?: 0L)
        put("distanceMeters", u["distanceMeters"]?.jsonPrimitive?.double ?: 0.0)
        put("ascentMeters", u["ascentMeters"]?.jsonPrimitive?.double ?: 0.0)
        put("descentMeters", u["descentMeters"]?.jsonPrimitive?.double ?: 0.0)
        put("durationSeconds", u["totalTimeSeconds"]?.jsonPrimitive?.long ?: 0L)
        put("shareUrl", ride.shareSlug?.let { "$url/s/$it" })
    }

    /** A route from the trkpt / rtept of a GPX file: its totals from the points, its ends as waypoints. */
    private fun routeFromGpx(id: Long, file: File): JsonObject {
        val text = file.readText()
        val points = Regex("<(?:trkpt|rtept)\\s+lat=\"([-\\d.]+)\"\\s+lon=\"([-\\d.]+)\"\\s*(?:/>|>(.*?)</(?:trkpt|rtept)>)", RegexOption.DOT_MATCHES_ALL)
            .findAll(text).map { m ->
                Triple(m.groupValues[1].toDouble(), m.groupValues[2].toDouble(), Regex("<ele>([-\\d.]+)</ele>").find(m.groupValues[3])?.groupValues?.get(1)?.toDouble())
            }.toList()
        val name = Regex("<name>(.*?)</name>").find(text)?.groupValues?.get(1) ?: file.nameWithoutExtension
        var distance = 0.0
        var ascent = 0.0
        var descent = 0.0
        points.zipWithNext { a, b ->
            distance += distance(a.first, a.second, b.first, b.second)
            val (ea, eb) = a.third to b.third
            if (ea != null && eb != null) { if (eb > ea) ascent += eb - ea else descent += ea - eb }
        }
        fun point(p: Triple<Double, Double, Double?>) = buildJsonObject { put("lat", p.first); put("lon", p.second); put("ele", p.third) }
        return buildJsonObject {
            put("id", id)
            put("name", name)
            put("profile", "GRAVEL")
            put("createdAt", file.lastModified())
            put("points", JsonArray(points.map(::point)))
            put("waypoints", JsonArray(listOfNotNull(points.firstOrNull(), points.lastOrNull()).map(::point)))
            put("steps", JsonArray(emptyList()))
            put("distanceMeters", distance)
            put("durationSeconds", distance / 5.0)
            put("ascentMeters", ascent)
            put("descentMeters", descent)
        }
    }

    private fun error(exchange: HttpExchange, status: Int, code: String, message: String? = null) =
        reply(exchange, status, buildJsonObject { put("error", code); message?.let { put("message", it) } })

    private fun reply(exchange: HttpExchange, status: Int, body: JsonElement?) {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1)
            return
        }
        sendBytes(exchange, "application/json; charset=utf-8", body.toString().toByteArray(), status)
    }

    private fun sendBytes(exchange: HttpExchange, type: String, bytes: ByteArray, status: Int = 200) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private companion object {
        const val DEFAULT_PRIVACY_RADIUS = 200

        fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val h = sin(Math.toRadians(lat2 - lat1) / 2).pow(2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(Math.toRadians(lon2 - lon1) / 2).pow(2)
            return 2 * 6_371_000.0 * asin(sqrt(h))
        }
    }
}

fun main(args: Array<String>) {
    val options = args.drop(1).chunked(2).map { it[0] to it.getOrElse(1) { "" } }
    fun option(name: String) = options.lastOrNull { it.first == name }?.second
    val standIn = CaminoServerStandIn(
        port = args.firstOrNull()?.toInt() ?: 8090,
        adminToken = option("--admin-token") ?: "admin",
        apk = option("--apk")?.let(::File),
        versionCode = option("--version-code")?.toInt() ?: 0,
        versionName = option("--version-name").orEmpty(),
    )
    options.filter { it.first == "--account" }.forEach {
        val (email, password, name) = it.second.split(':', limit = 3)
        standIn.addAccount(email, password, name)
    }
    options.filter { it.first == "--route" }.forEach {
        val (email, path) = it.second.split('=', limit = 2)
        standIn.addRoute(email, File(path))
    }
    println("Camino server stand-in on ${standIn.url}")
    Thread.currentThread().join()
}
