package com.norlelin.camino.data.sync

import android.content.Context
import android.os.Build
import com.norlelin.camino.data.SavedRouteRepository
import com.norlelin.camino.data.db.CaminoDatabase
import com.norlelin.camino.data.db.RideEntity
import com.norlelin.camino.data.db.RidePointEntity
import com.norlelin.camino.data.settings.SettingsRepository
import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.Settings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * Synchronise avec le serveur Camino les trajets terminés (non encore marqués synchronisés),
 * et peut demander un lien de partage pour un trajet donné.
 *
 * Tant que l'utilisateur n'a pas lié ce téléphone à un serveur (cf. [Settings.isServerLinked]),
 * [syncPendingRides] ne fait rien.
 */
class SyncRepository(private val context: Context) {

    private val dao = CaminoDatabase.get(context).rideDao()
    private val settingsRepository = SettingsRepository(context)

    /** Nombre de trajets terminés pas encore synchronisés. */
    val unsyncedCount: Flow<Int> = dao.observeUnsyncedCount()

    /** Envoie au serveur tous les trajets terminés non synchronisés (au plus [maxRides]). */
    suspend fun syncPendingRides(maxRides: Int = DEFAULT_BATCH): SyncOutcome {
        val settings = settingsRepository.settings.first()
        // An unlinked phone reports nothing remaining, even if unsynced rides exist.
        if (!settings.isServerLinked) return SyncOutcome(uploaded = 0, remaining = 0)

        val pending = dao.getUnsyncedRides(maxRides)
        if (pending.isEmpty()) return SyncOutcome(uploaded = 0, remaining = 0)

        val client = clientFor(settings)
        var uploaded = 0
        for (ride in pending) {
            try {
                val points = loadPoints(ride.id)
                val remote = client.uploadRide(toUploadDto(ride, points))
                // The ride is marked synced only after the server returns its id, so a failed
                // upload leaves it pending and it is sent again on the next sync.
                dao.markSynced(ride.id, remoteId = remote.id)
                uploaded += 1
            } catch (e: SyncException) {
                // Stops at the first failing ride: rides already uploaded stay marked synced, and
                // the failing ride plus all later ones in this batch are counted as remaining for
                // a later call.
                return SyncOutcome(uploaded = uploaded, remaining = pending.size - uploaded, failure = e)
            }
        }
        // Here remaining only covers this batch; more unsynced rides may still wait in the
        // database beyond maxRides.
        return SyncOutcome(uploaded = uploaded, remaining = 0)
    }

    /** Crée un lien de partage public pour un trajet (le synchronise au préalable si besoin). Renvoie l'URL publique. */
    suspend fun shareRide(rideId: Long, privacyRadiusMeters: Int? = null, expiresInDays: Int? = null): String {
        val settings = settingsRepository.settings.first()
        if (!settings.isServerLinked) throw SyncException(SyncException.Kind.NOT_CONFIGURED)

        // An unknown local ride id is reported as a SERVER error, since no other kind fits it.
        val ride = dao.getRide(rideId) ?: throw SyncException(SyncException.Kind.SERVER)
        val client = clientFor(settings)
        // A ride with no remote id is uploaded first, because the share request needs the
        // server-side id; the upload also marks the ride synced.
        val remoteId = ride.remoteId ?: run {
            val points = loadPoints(rideId)
            val remote = client.uploadRide(toUploadDto(ride, points))
            dao.markSynced(rideId, remoteId = remote.id)
            remote.id
        }
        val share = client.createShare(remoteId, ShareRequestDto(privacyRadiusMeters = privacyRadiusMeters, expiresInDays = expiresInDays))
        dao.setShareUrl(rideId, share.url)
        return share.url
    }

    /** Révoque le lien de partage d'un trajet. */
    suspend fun revokeShare(rideId: Long) {
        val settings = settingsRepository.settings.first()
        val ride = dao.getRide(rideId) ?: return
        // A ride never uploaded has no share on the server, so there is nothing to revoke and the
        // local share URL is left unchanged.
        val remoteId = ride.remoteId ?: return
        clientFor(settings).revokeShare(remoteId)
        dao.setShareUrl(rideId, null)
    }

    /** Connecte le téléphone à un serveur (URL de base + identifiants). Persiste l'URL, le jeton et le nom du compte. */
    suspend fun login(serverUrl: String, email: String, password: String): SessionDto {
        val url = normalizeUrl(serverUrl)
        val client = CaminoServerClient(url)
        val session = client.login(email, password, deviceName())
        settingsRepository.update {
            it.copy(serverUrl = url, serverToken = session.token, serverAccountName = session.displayName)
        }
        return session
    }

    /** Crée un compte sur le serveur. */
    suspend fun register(serverUrl: String, email: String, password: String, displayName: String): RegisterResponseDto {
        val url = normalizeUrl(serverUrl)
        val client = CaminoServerClient(url)
        val registered = client.register(email, password, displayName, deviceName())
        settingsRepository.update {
            it.copy(
                serverUrl = url,
                serverToken = registered.session?.token ?: it.serverToken,
                serverAccountName = registered.session?.displayName ?: it.serverAccountName,
            )
        }
        return registered
    }

    /** Déconnecte le téléphone du serveur (révoque le jeton côté serveur si possible, puis l'oublie en local). */
    suspend fun logout() {
        val settings = settingsRepository.settings.first()
        if (settings.isServerLinked) {
            // A failed server-side logout is ignored so the phone can always be unlinked locally.
            runCatching { clientFor(settings).logout() }
        }
        // Remet à zéro l'état de synchronisation local.
        dao.clearSyncState()
        // The server URL is kept so the next login can reuse it; only the token and account name
        // are cleared.
        settingsRepository.update { it.copy(serverToken = "", serverAccountName = "") }
    }

    /**
     * Récupère les tracés du compte absents localement et les enregistre comme tracés sauvegardés.
     * Les tracés déjà importés (même id distant) sont ignorés.
     * Retourne le nombre de nouveaux tracés importés.
     */
    suspend fun pullRemoteRoutes(savedRoutes: SavedRouteRepository): Int {
        val settings = settingsRepository.settings.first()
        if (!settings.isServerLinked) throw SyncException(SyncException.Kind.NOT_CONFIGURED)
        val client = clientFor(settings)
        val known = savedRoutes.remoteIds()
        var imported = 0
        for (summary in client.listRemoteRoutes()) {
            // Routes whose remote id is already saved locally are skipped, so calling this again
            // imports only new routes.
            if (summary.id in known) continue
            val detail = client.getRemoteRoute(summary.id)
            savedRoutes.saveFromServer(
                remoteId = detail.id,
                name = detail.name,
                profileName = detail.profile,
                points = detail.points.map { GeoPoint(it.lat, it.lon, it.ele) },
                waypoints = detail.waypoints.map { GeoPoint(it.lat, it.lon, it.ele) },
                steps = detail.steps.map {
                    Triple(it.instruction, it.maneuver, it.distanceMeters)
                },
                distanceMeters = detail.distanceMeters,
                durationSeconds = detail.durationSeconds,
                ascentMeters = detail.ascentMeters,
                descentMeters = detail.descentMeters,
            )
            // If fetching or saving one route throws, the routes imported before it stay saved and
            // the exception propagates without a count.
            imported += 1
        }
        return imported
    }

    private fun clientFor(settings: Settings) = CaminoServerClient(settings.serverUrl, settings.serverToken)

    private suspend fun loadPoints(rideId: Long): List<RidePointEntity> = dao.getPoints(rideId)

    private fun toUploadDto(ride: RideEntity, points: List<RidePointEntity>) = RideUploadDto(
        name = ride.name,
        profile = ride.profile,
        startedAtMillis = ride.startedAtMillis,
        endedAtMillis = ride.endedAtMillis,
        distanceMeters = ride.distanceMeters,
        ascentMeters = ride.ascentMeters,
        descentMeters = ride.descentMeters,
        totalTimeSeconds = ride.totalTimeSeconds,
        points = points.map { RidePointDto(it.latitude, it.longitude, it.elevationMeters, it.timestampMillis) },
    )

    /**
     * Falls back to a fixed name when manufacturer and model are both blank; the name is cut to 60
     * characters.
     */
    private fun deviceName(): String = (Build.MANUFACTURER + " " + Build.MODEL).trim().take(60).ifBlank { "Téléphone" }

    companion object {
        private const val DEFAULT_BATCH = 20

        /** Normalise l'URL saisie (retire le `/` final, ajoute `https://` si aucun schéma n'est fourni). */
        fun normalizeUrl(input: String): String {
            var url = input.trim().trimEnd('/')
            if (url.isEmpty()) return ""
            if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://$url"
            return url
        }
    }
}
