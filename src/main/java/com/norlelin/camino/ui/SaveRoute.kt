/*
 * Persists a planned route under the given name by delegating to the repository's save.
 */
package com.norlelin.camino.ui

import com.norlelin.camino.data.SavedRouteRepository
import com.norlelin.camino.domain.model.PlannedRoute

internal suspend fun saveRoute(
    savedRouteRepository: SavedRouteRepository,
    route: PlannedRoute,
    name: String,
) {
    savedRouteRepository.save(route, name)
}
