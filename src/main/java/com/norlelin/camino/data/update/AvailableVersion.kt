package com.norlelin.camino.data.update

import kotlinx.serialization.Serializable

/** La dernière version publiée sur le serveur, telle que `/api/app/latest` la décrit. */
@Serializable
data class AvailableVersion(
    val versionCode: Int,
    val versionName: String,
    /** Adresse de l'APK. */
    val downloadUrl: String,
    val sizeBytes: Long,
)
