/*
 * Checks the configured server for a newer build and installs the published APK in place. check
 * reads the server URL from the settings flow, fetches the latest-version JSON and compares its
 * versionCode with the running build, turning the result into an UpdateCheck. download streams the
 * APK straight into a PackageInstaller session and commits it. The real outcome then reaches
 * InstallResultReceiver through a pending intent tied to the session id. canInstall and
 * installPermissionIntent let callers check or request the permission to install packages.
 */
package com.norlelin.camino.data.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.norlelin.camino.BuildConfig
import com.norlelin.camino.data.settings.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.io.copyTo

/**
 * Mise a jour in-app de Camino : consulte `/api/app/latest` aupres du serveur
 * configure, et peut installer l'APK publie.
 */
class UpdateRepository(
    private val context: Context,
    private val settingsRepository: SettingsRepository = SettingsRepository(context),
    private val httpClient: OkHttpClient = defaultHttpClient(),
) {
    /**
     * ignoreUnknownKeys lets the server add fields to the latest-version payload without breaking
     * decoding here.
     */
    private val json = Json { ignoreUnknownKeys = true }

    val canInstall: Boolean get() = context.packageManager.canRequestPackageInstalls()

    fun installPermissionIntent(): Intent = Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:${context.packageName}"),
    )

    /**
     * Page web de telechargement de Camino sur le serveur configure, ou null si
     * aucun serveur n'est parametre.
     */
    suspend fun downloadPageUrl(): String? {
        val baseUrl = settingsRepository.settings.first().serverUrl.trimEnd('/')
            .takeIf { it.isNotBlank() } ?: return null
        return "$baseUrl/telecharger"
    }

    /**
     * Runs on the IO dispatcher because OkHttp's execute below blocks the calling thread.
     */
    suspend fun check(): UpdateCheck = withContext(Dispatchers.IO) {
        val baseUrl = settingsRepository.settings.first().serverUrl.trimEnd('/')
        if (baseUrl.isBlank()) return@withContext UpdateCheck.NotConfigured
        try {
            val request = Request.Builder().url("$baseUrl/api/app/latest").get().build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use UpdateCheck.Unavailable()
                val body = response.body?.string().orEmpty()
                val latest = try {
                    json.decodeFromString<AvailableVersion>(body)
                } catch (error: Exception) {
                    // A missing or malformed body fails decoding and is reported as Unavailable
                    // with the parser's message.
                    return@use UpdateCheck.Unavailable(error.message)
                }
                // The comparison is strictly greater. A server versionCode equal to the installed
                // one (both 42, say) gives UpToDate, so the same build is never offered again.
                if (latest.versionCode > BuildConfig.VERSION_CODE) {
                    UpdateCheck.Available(latest)
                } else {
                    UpdateCheck.UpToDate
                }
            }
        } catch (error: IOException) {
            // Connection failures and timeouts thrown by execute end up here.
            UpdateCheck.Unavailable(error.message)
        }
    }

    /**
     * Telecharge l'APK puis le passe au PackageInstaller. Le succes signifie
     * "session envoyee au PackageInstaller" ; l'installation reelle se resout
     * ensuite via [InstallResultReceiver].
     */
    suspend fun download(version: AvailableVersion): Result<Unit> = withContext(Dispatchers.IO) {
        // runCatching turns any thrown error into a failed Result. This includes the check
        // failures below and the session error that is rethrown.
        runCatching {
            val request = Request.Builder().url(version.downloadUrl).get().build()
            httpClient.newCall(request).execute().use { response ->
                val source = response.body?.byteStream()
                    ?: throw IllegalStateException("Réponse vide du serveur")
                // This check is Kotlin's precondition function, not this class's method. It throws
                // IllegalStateException carrying the HTTP status code.
                check(response.isSuccessful) { "Téléchargement refusé (${response.code})" }

                val installer = context.packageManager.packageInstaller
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                // Limits the session to this app's own package name.
                params.setAppPackageName(context.packageName)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From Android 12, asks that the update install without a confirmation prompt
                    // where the platform permits it.
                    params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
                val sessionId = installer.createSession(params)
                installer.openSession(sessionId).use { session ->
                    try {
                        // sizeBytes gives the installer the expected APK length up front.
                        session.openWrite(WRITE_NAME, 0, version.sizeBytes).use { destination ->
                            source.copyTo(destination)
                            // fsync flushes the written bytes to storage before the session is
                            // committed.
                            session.fsync(destination)
                        }
                        // commit returns at once. Success here only means the session was handed
                        // to the installer.
                        session.commit(InstallResultReceiver.pendingIntent(context, sessionId))
                    } catch (error: Exception) {
                        // A failed download or commit leaves no session behind.
                        session.abandon()
                        throw error
                    }
                }
            }
        }
    }

    private companion object {
        const val WRITE_NAME = "camino-update"

        /**
         * The five-minute read timeout limits each wait for data, not the whole APK download.
         */
        fun defaultHttpClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.MINUTES)
                .build()
    }
}
