/*
 * HTTP client for a Camino server. Each public method picks an HTTP method and path, encodes its
 * DTO as JSON and delegates to call. call builds the absolute URL from baseUrl, adds the bearer
 * header when a token is set, runs the request on the IO dispatcher and decodes a 2xx body.
 * errorFor classifies every other status from the code and an optional JSON error field. The token
 * is fixed at construction, so a token returned by login must be passed to a new instance before
 * later calls can authenticate.
 */
package com.norlelin.camino.data.sync

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client du serveur Camino personnel (chemins sous /api/, voir le README). Le jeton de session est
 * envoyé en `Authorization: Bearer`. Toute erreur est levée en [SyncException] du type qui convient.
 */
class CaminoServerClient(
    private val baseUrl: String,
    private val token: String = "",
    private val httpClient: OkHttpClient = defaultHttpClient,
) {
    /**
     * ignoreUnknownKeys lets responses carry fields the DTOs do not declare. encodeDefaults sends
     * default-valued request fields instead of omitting them.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    suspend fun login(email: String, password: String, deviceName: String): SessionDto =
        call("POST", "/api/auth/login", body(LoginRequestDto(email, password, deviceName)), isLogin = true) {
            json.decodeFromString(SessionDto.serializer(), it)
        }

    suspend fun register(email: String, password: String, displayName: String, deviceName: String): RegisterResponseDto =
        call("POST", "/api/auth/register", body(LoginRequestDto(email, password, deviceName, displayName))) {
            json.decodeFromString(RegisterResponseDto.serializer(), it)
        }

    /**
     * An empty body is passed because OkHttp rejects a null body for POST. The DELETE and GET
     * calls below pass null.
     */
    suspend fun logout() = call("POST", "/api/auth/logout", EMPTY_BODY) { }

    suspend fun uploadRide(ride: RideUploadDto): RideSummaryDto =
        call("POST", "/api/rides", body(ride)) { json.decodeFromString(RideSummaryDto.serializer(), it) }

    suspend fun createShare(remoteId: Long, request: ShareRequestDto): ShareDto =
        call("POST", "/api/rides/$remoteId/share", body(request)) { json.decodeFromString(ShareDto.serializer(), it) }

    suspend fun revokeShare(remoteId: Long) = call("DELETE", "/api/rides/$remoteId/share", null) { }

    suspend fun listRemoteRoutes(): List<RemoteRouteSummaryDto> =
        call("GET", "/api/routes", null) { json.decodeFromString(ListSerializer(RemoteRouteSummaryDto.serializer()), it) }

    suspend fun getRemoteRoute(id: Long): RemoteRouteDto =
        call("GET", "/api/routes/$id", null) { json.decodeFromString(RemoteRouteDto.serializer(), it) }

    private inline fun <reified T> body(value: T): RequestBody =
        json.encodeToString(kotlinx.serialization.serializer<T>(), value).toRequestBody(JSON_MEDIA_TYPE)

    private suspend fun <T> call(
        method: String,
        path: String,
        body: RequestBody?,
        isLogin: Boolean = false,
        decode: (String) -> T,
    ): T = withContext(Dispatchers.IO) {
        // A blank base URL is reported as NOT_CONFIGURED before any network work. A URL that does
        // not parse, such as a base without a scheme, becomes UNREACHABLE with the base in the
        // message.
        if (baseUrl.isBlank()) throw SyncException(SyncException.Kind.NOT_CONFIGURED)
        val url = "${baseUrl.trimEnd('/')}$path".toHttpUrlOrNull()
            ?: throw SyncException(SyncException.Kind.UNREACHABLE, "URL invalide : $baseUrl")
        val request = Request.Builder().url(url).method(method, body)
            .apply { if (token.isNotBlank()) header("Authorization", "Bearer $token") }
            .build()
        val (code, text) = try {
            // The body is read in full inside use, so the response is closed before decoding. A
            // missing body reads as an empty string.
            httpClient.newCall(request).execute().use { it.code to it.body?.string().orEmpty() }
        } catch (error: IOException) {
            throw SyncException(SyncException.Kind.UNREACHABLE, error.message, error)
        }
        // Errors are classified before decoding, so decode only receives bodies from 2xx
        // responses.
        if (code !in 200..299) throw errorFor(code, text, isLogin)
        try {
            decode(text)
        } catch (error: IllegalArgumentException) {
            // SerializationException is an IllegalArgumentException too.
            throw SyncException(SyncException.Kind.MALFORMED, error.message, error)
        }
    }

    /** Classe une réponse d'erreur : `{"error": "<code>", "message": "<texte>"}` quand le serveur la détaille. */
    private fun errorFor(code: Int, text: String, isLogin: Boolean): SyncException {
        // A body that is not a JSON object, such as an HTML error page, leaves fields null. The
        // status code alone then decides the kind, and the message is null.
        val fields = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
        val error = fields?.get("error")?.jsonPrimitive?.content
        val message = fields?.get("message")?.jsonPrimitive?.content ?: error
        // pending_approval takes precedence over any status. A 401 maps to INVALID_CREDENTIALS on
        // login and UNAUTHORIZED elsewhere, and for example a 403 or 500 ends as SERVER.
        val kind = when {
            error == PENDING_APPROVAL -> SyncException.Kind.PENDING_APPROVAL
            code == 401 && isLogin -> SyncException.Kind.INVALID_CREDENTIALS
            code == 401 -> SyncException.Kind.UNAUTHORIZED
            else -> SyncException.Kind.SERVER
        }
        return SyncException(kind, message)
    }

    private companion object {
        const val PENDING_APPROVAL = "pending_approval"
        val JSON_MEDIA_TYPE = "application/json".toMediaType()
        val EMPTY_BODY = ByteArray(0).toRequestBody(null)

        /**
         * One client held in the companion object, shared by every instance built with the
         * default. A response may take up to 60 s to read.
         */
        val defaultHttpClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }
}
