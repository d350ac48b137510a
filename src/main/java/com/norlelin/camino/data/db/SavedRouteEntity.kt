package com.norlelin.camino.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Local storage for routes you've computed and want to keep. The route data is serialised into
 * [payloadJson].
 */
@Entity(tableName = "saved_routes")
data class SavedRouteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val profile: String,
    val savedAtMillis: Long,
    val distanceMeters: Double,
    val durationSeconds: Double,
    val ascentMeters: Double,
    val descentMeters: Double,
    val payloadJson: String,
    /** Remote id of the route; null when it has none. */
    val remoteId: Long? = null,
)
