package com.norlelin.camino.ui.history

import com.norlelin.camino.data.db.RideEntity
import com.norlelin.camino.domain.model.GeoPoint

/** Détail d'un trajet enregistré : son résumé et le tracé complet. */
data class RideDetail(
    val ride: RideEntity,
    val points: List<GeoPoint>,
)
