package com.norlelin.camino.navigation

import com.norlelin.camino.domain.model.PlannedRoute
import com.norlelin.camino.domain.model.UserLocation
import com.norlelin.camino.domain.navigation.NavigationProgress
import com.norlelin.camino.domain.ride.RecordingState
import com.norlelin.camino.domain.ride.RideStats

/** Ce que l'écran de navigation affiche : le guidage en cours et l'enregistrement de la sortie. */
data class NavigationState(
    val isNavigating: Boolean = false,
    val route: PlannedRoute? = null,
    /** Dernière position reçue. */
    val location: UserLocation? = null,
    /** Avancement sur [route] ; null avant le premier point. */
    val progress: NavigationProgress? = null,
    val recordingState: RecordingState = RecordingState.IDLE,
    /** Statistiques de la sortie en cours, ou de la dernière arrêtée. */
    val rideStats: RideStats = RideStats(),
    /** Identifiant de la sortie qui vient d'être enregistrée. */
    val savedRideId: Long? = null,
)
