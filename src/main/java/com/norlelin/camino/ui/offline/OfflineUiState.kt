package com.norlelin.camino.ui.offline

import com.norlelin.camino.data.offline.OfflineRegionInfo

/**
 * Immutable snapshot; every change goes through copy inside update, so concurrent updates are not
 * lost.
 */
data class OfflineUiState(
    val regions: List<OfflineRegionInfo> = emptyList(),
    /** Rayon couvert par le prochain téléchargement, en km. */
    val radiusKm: Int = 10,
    /** Progression d'un téléchargement en cours, en pourcentage (`null` ⇒ aucun). */
    val progressPercent: Int? = null,
    /** Taille de la dernière région téléchargée. */
    val lastSizeBytes: Long? = null,
    val error: String? = null,
)
