/*
 * Wraps MapLibre's offline manager to list, download and delete offline map regions. Each
 * callback-based API is turned into a coroutine form. Listing and deleting suspend until one
 * callback resumes them. A download is a flow of progress events: it creates the region, attaches
 * an observer, activates the region, and stops it when the flow closes. Every region stores a
 * small JSON metadata blob with its display name, written at creation and read back when listing.
 */
package com.norlelin.camino.data.offline

import android.content.Context
import com.norlelin.camino.domain.model.GeoPoint
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.cos

/**
 * Telechargement des cartes hors-ligne via l'[OfflineManager] de MapLibre.
 */
class OfflineMapManager(context: Context) {

    private val manager = OfflineManager.getInstance(context.applicationContext)
    /**
     * Screen density is passed as the tile pyramid's pixel ratio, so downloaded tiles match the
     * device display.
     */
    private val pixelRatio = context.resources.displayMetrics.density

    suspend fun listRegions(): List<OfflineRegionInfo> = suspendCoroutine { continuation ->
        manager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            // A null array is treated as empty. No status is queried, so every region is reported
            // with size 0 and as complete.
            override fun onList(offlineRegions: Array<OfflineRegion>?) {
                continuation.resume(
                    offlineRegions.orEmpty().map { region ->
                        OfflineRegionInfo(
                            id = region.id,
                            name = readName(region.metadata),
                            sizeBytes = 0L,
                            isComplete = true
                        )
                    }
                )
            }

            // A listing failure yields an empty list, not an exception, so callers cannot tell an
            // error from having no regions.
            override fun onError(error: String) = continuation.resume(emptyList())
        })
    }

    /** Telecharge la zone carree centree sur [center], de demi-cote [radiusKm]. */
    fun download(
        name: String,
        center: GeoPoint,
        radiusKm: Double,
        minZoom: Double = MIN_ZOOM,
        maxZoom: Double = MAX_ZOOM
    ): Flow<DownloadProgress> = callbackFlow {
        // The half-side is capped, e.g. a 40 km request becomes 25 km, giving a 50 km square.
        val bounds = boundsAround(center, radiusKm.coerceAtMost(MAX_RADIUS_KM))
        // Only maxZoom is clamped to MAX_ZOOM; minZoom is passed through as given.
        val definition = OfflineTilePyramidRegionDefinition(
            "asset://styles/osm-raster.json",
            bounds,
            minZoom,
            maxZoom.coerceAtMost(MAX_ZOOM),
            pixelRatio
        )

        // Kept so awaitClose can stop the download. It stays null if creation fails or the flow
        // closes before onCreate.
        var createdRegion: OfflineRegion? = null

        manager.createOfflineRegion(
            definition,
            metadataFor(name),
            object : OfflineManager.CreateOfflineRegionCallback {
                override fun onCreate(offlineRegion: OfflineRegion) {
                    createdRegion = offlineRegion
                    offlineRegion.setObserver(object : OfflineRegion.OfflineRegionObserver {
                        override fun onStatusChanged(status: OfflineRegionStatus) {
                            // The final event carries the total bytes downloaded. Closing the flow
                            // then runs the awaitClose block.
                            if (status.isComplete) {
                                trySend(DownloadProgress.Finished(status.completedResourceSize))
                                close()
                            } else {
                                trySend(
                                    DownloadProgress.Running(
                                        status.completedResourceCount,
                                        status.requiredResourceCount,
                                        status.completedResourceSize
                                    )
                                )
                            }
                        }

                        override fun onError(error: OfflineRegionError) {
                            trySend(DownloadProgress.Failed(error.message))
                            close()
                        }

                        // Exceeding the tile limit ends the flow as a failure whose message
                        // includes the limit.
                        override fun mapboxTileCountLimitExceeded(limit: Long) {
                            trySend(DownloadProgress.Failed("Zone trop grande : $limit tuiles au maximum"))
                            close()
                        }
                    })
                    // The observer is attached before activation, so status changes from the start
                    // of the download reach the flow.
                    offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
                }

                override fun onError(error: String) {
                    trySend(DownloadProgress.Failed(error))
                    close()
                }
            }
        )

        // Runs on normal close or collector cancellation. The region is deactivated and unobserved
        // but not deleted, so its tiles remain.
        awaitClose {
            createdRegion?.setDownloadState(OfflineRegion.STATE_INACTIVE)
            createdRegion?.setObserver(null)
        }
    }

    /**
     * Only an id is given, so all regions are listed to find it. Returns false if it is absent,
     * listing fails or deletion fails.
     */
    suspend fun delete(regionId: Long): Boolean = suspendCoroutine { continuation ->
        manager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>?) {
                val region = offlineRegions.orEmpty().firstOrNull { it.id == regionId }
                if (region == null) {
                    continuation.resume(false)
                    return
                }
                region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                    override fun onDelete() = continuation.resume(true)
                    override fun onError(error: String) = continuation.resume(false)
                })
            }

            override fun onError(error: String) = continuation.resume(false)
        })
    }

    /**
     * Example at latitude 60° (cos = 0.5) with 10 km: latDelta ≈ 10/111.32 ≈ 0.0898° and lngDelta
     * ≈ 10/55.66 ≈ 0.1797°. The longitude span widens as the cosine shrinks toward the poles.
     */
    private fun boundsAround(center: GeoPoint, radiusKm: Double): LatLngBounds {
        val latDelta = radiusKm / KM_PER_DEGREE_LATITUDE
        val lngDelta = radiusKm / (cos(Math.toRadians(center.latitude)) * KM_PER_DEGREE_LATITUDE)
        return LatLngBounds.Builder()
            .include(LatLng(center.latitude + latDelta, center.longitude + lngDelta))
            .include(LatLng(center.latitude - latDelta, center.longitude - lngDelta))
            .build()
    }

    private fun metadataFor(name: String): ByteArray =
        JSONObject().put(METADATA_NAME, name).toString().toByteArray()

    /**
     * A missing key and unparseable bytes both fall back to the default name.
     */
    private fun readName(bytes: ByteArray): String = try {
        JSONObject(String(bytes)).optString(METADATA_NAME, DEFAULT_REGION_NAME)
    } catch (e: Exception) {
        DEFAULT_REGION_NAME
    }

    companion object {
        private const val METADATA_NAME = "camino_region_name"
        private const val DEFAULT_REGION_NAME = "Région"
        private const val KM_PER_DEGREE_LATITUDE = 111.32
        const val MIN_ZOOM = 10.0
        const val MAX_ZOOM = 15.0
        // Demi-cote maximale d'une zone.
        const val MAX_RADIUS_KM = 25.0
    }
}
