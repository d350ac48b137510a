/*
 * Checks SavedRouteRepository against a fresh database: saving, listing, loading and deleting
 * routes, importing routes from the server, and a stored payload that no longer decodes. The
 * sample route has six points at 200 to 205 m, one step spanning all of them and one gravel
 * section, so a loaded route can be compared whole with the saved one.
 */
package com.norlelin.camino.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norlelin.camino.appContext
import com.norlelin.camino.data.db.CaminoDatabase
import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.ManeuverType
import com.norlelin.camino.domain.model.PlannedRoute
import com.norlelin.camino.domain.model.RouteProfile
import com.norlelin.camino.domain.model.RouteStep
import com.norlelin.camino.domain.model.SurfaceSection
import com.norlelin.camino.domain.model.SurfaceType
import com.norlelin.camino.northLine
import com.norlelin.camino.resetAppSingletons
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SavedRouteRepositoryTest {
    private val points = northLine(GeoPoint(45.0, 5.0), 6) { 200.0 + it }
    private val route = PlannedRoute(
        points = points,
        steps = listOf(RouteStep("Départ", ManeuverType.DEPART, 500.0, 100.0, "Rue Haute", null, 0, 5)),
        waypoints = listOf(points.first(), points.last()),
        profile = RouteProfile.HIKING,
        distanceMeters = 500.0,
        durationSeconds = 100.0,
        ascentMeters = 5.0,
        descentMeters = 0.0,
        surfaceSections = listOf(SurfaceSection(0, 5, SurfaceType.GRAVEL)),
        name = "Boucle",
    )

    @Before
    fun setUp() = resetAppSingletons()

    @Test
    fun savesLoadsListsAndDeletesRoutes() = runBlocking {
        val repository = SavedRouteRepository(appContext())
        // Blank names fall back. The first save keeps the route's own name, Boucle. The second has
        // no route name either, so the list shows Parcours.
        val first = repository.save(route, "")
        // The pause keeps the two save times apart, so the newest-first order is certain.
        Thread.sleep(5)
        val second = repository.save(route.copy(name = null), "  ")

        val listed = repository.observeAll().first()
        assertEquals(listOf(second, first), listed.map { it.id })
        assertEquals(listOf("Parcours", "Boucle"), listed.map { it.name })
        assertEquals(RouteProfile.HIKING, listed[0].profile)

        // Loading returns a route equal to the saved one in every field, name included.
        assertEquals(route, repository.load(first))
        repository.delete(first)
        assertNull(repository.load(first))
        assertEquals(1, repository.count())
    }

    @Test
    fun serverRoutesAreImportedOnceWithRegeneratedSteps() = runBlocking {
        val repository = SavedRouteRepository(appContext())
        // An unknown profile name, no waypoints and no steps: loading falls back to the default
        // profile, the track's two ends as waypoints, and a depart and an arrive step.
        val id = repository.saveFromServer(
            remoteId = 42, name = "Du serveur", profileName = "NO_SUCH_PROFILE", points = points,
            waypoints = emptyList(), steps = emptyList(), distanceMeters = 500.0, durationSeconds = 0.0,
            ascentMeters = 5.0, descentMeters = 0.0,
        )
        // The server's id is stored with the route, so remoteIds reports it.
        assertEquals(setOf(42L), repository.remoteIds())
        val loaded = repository.load(id)!!
        assertEquals(RouteProfile.DEFAULT, loaded.profile)
        assertEquals(listOf(points.first(), points.last()), loaded.waypoints)
        assertEquals(listOf(ManeuverType.DEPART, ManeuverType.ARRIVE), loaded.steps.map { it.maneuver })
    }

    @Test
    fun anUndecodablePayloadLoadsAsNull() = runBlocking {
        val repository = SavedRouteRepository(appContext())
        val id = repository.save(route, "x")
        // The payload is overwritten in SQL with an empty JSON object, which does not decode as a
        // route, so load returns null instead of throwing.
        CaminoDatabase.get(appContext()).openHelper.writableDatabase
            .execSQL("UPDATE saved_routes SET payloadJson = '{}' WHERE id = ?", arrayOf(id))
        assertNull(repository.load(id))
    }
}
