/*
 * Checks how decoded ORS answers become app models. A two-leg directions feature becomes a
 * PlannedRoute, a one-point geometry raises an error, ascent and descent are computed from point
 * elevations, and geocode features become places. The JSON is decoded with unknown keys ignored
 * and passed to the extension functions under test.
 */
package com.norlelin.camino.data

import com.norlelin.camino.data.remote.OrsDirectionsResponse
import com.norlelin.camino.data.remote.OrsException
import com.norlelin.camino.data.remote.OrsGeocodeFeature
import com.norlelin.camino.data.remote.elevationDeltas
import com.norlelin.camino.data.remote.toPlaceOrNull
import com.norlelin.camino.data.remote.toPlannedRoute
import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.ManeuverType
import com.norlelin.camino.domain.model.RouteProfile
import com.norlelin.camino.domain.model.SurfaceType
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class OrsConversionTest {
    private val json = Json { ignoreUnknownKeys = true }

    // Two legs; the second leg's step indices are relative to the leg, as some ORS answers give them.
    private val directions = """
        {"type":"FeatureCollection","features":[{"type":"Feature",
          "geometry":{"type":"LineString","coordinates":[[5.0,45.0,100],[5.0,45.001,104],[5.0,45.002,101],[5.001,45.002,103],[5.002,45.002,103]]},
          "properties":{"summary":{"distance":400.0,"duration":80.0},"way_points":[0,2,4],
            "extras":{"surface":{"values":[[0,2,1],[2,4,11],[4]]}},
            "segments":[
              {"distance":222,"duration":44,"steps":[
                {"distance":222,"duration":44,"type":11,"instruction":"Partez vers le nord sur Rue Haute","name":"Rue Haute","way_points":[0,2]},
                {"distance":0,"duration":0,"type":10,"instruction":"Arrivée à l'étape","name":"-","way_points":[2,2]}]},
              {"distance":178,"duration":36,"steps":[
                {"distance":0,"duration":0,"type":11,"instruction":"Repartez","way_points":[0,0]},
                {"distance":178,"duration":36,"type":1,"instruction":"Tournez à droite","name":"","way_points":[0,2]},
                {"distance":0,"duration":0,"type":10,"instruction":"Vous êtes arrivé","way_points":[2,2]}]}]}}]}
    """.trimIndent()

    @Test
    fun directionsBecomeARouteWithMergedStepsTotalsAndSurfaces() {
        val feature = json.decodeFromString<OrsDirectionsResponse>(directions).features.single()
        val requested = listOf(GeoPoint(45.0, 5.0), GeoPoint(45.002, 5.002))
        val route = feature.toPlannedRoute(RouteProfile.ROAD, requested)

        assertEquals(5, route.points.size)
        assertEquals(104.0, route.points[1].elevationMeters!!, 0.0)
        // Leg one's zero-length arrival and leg two's zero-length departure drop out, so five
        // steps become three maneuvers.
        assertEquals(listOf(ManeuverType.DEPART, ManeuverType.RIGHT, ManeuverType.ARRIVE), route.steps.map { it.maneuver })
        assertEquals("Rue Haute", route.steps[0].roadName)
        // The right turn's empty name comes out as null.
        assertNull(route.steps[1].roadName)
        // The second leg's indices are shifted by its start, 2.
        assertEquals(listOf(0, 2, 4), route.steps.map { it.firstPointIndex })
        assertEquals(400.0, route.distanceMeters, 0.0)
        // No ascent in the answer: computed from the points (4 + 2 up, 3 down).
        assertEquals(6.0 to 3.0, route.ascentMeters to route.descentMeters)
        // One section per surface range. The one-element entry adds none.
        assertEquals(listOf(SurfaceType.PAVED, SurfaceType.UNPAVED), route.surfaceSections.map { it.surface })
        // Waypoints are the requested points, not taken from the geometry.
        assertEquals(requested, route.waypoints)
    }

    @Test
    fun aFeatureWithoutTwoPointsIsNoRoute() {
        val feature = json.decodeFromString<OrsDirectionsResponse>(
            """{"features":[{"geometry":{"coordinates":[[5.0,45.0]]},"properties":{}}]}""",
        ).features.single()
        // A single coordinate pair is too few for a route, and the failure is reported as
        // NO_ROUTE_FOUND.
        val error = assertThrows(OrsException::class.java) { feature.toPlannedRoute(RouteProfile.ROAD, emptyList()) }
        assertEquals(OrsException.Kind.NO_ROUTE_FOUND, error.kind)
    }

    @Test
    fun elevationDeltasIgnoreNoiseAndMissingValues() {
        val points = listOf(100.0, 100.6, 101.2, null, 99.0, 99.5).map { GeoPoint(45.0, 5.0, it) }
        // The two 0.6 m rises are not dropped but add up to 1.2 m up. The null is skipped, so
        // 101.2 to 99.0 counts as 2.2 m down, and the final 0.5 m rise is not counted. A single
        // point gives zero both ways.
        assertEquals(1.2 to 2.2, points.elevationDeltas().let { (a, d) -> Math.round(a * 10) / 10.0 to Math.round(d * 10) / 10.0 })
        assertEquals(0.0 to 0.0, listOf(GeoPoint(45.0, 5.0)).elevationDeltas())
    }

    @Test
    fun geocodeFeaturesBecomePlaces() {
        val feature = json.decodeFromString<OrsGeocodeFeature>(
            """{"geometry":{"coordinates":[4.8357,45.764]},"properties":{"name":"Lyon","locality":"Lyon","region":"Rhône","country":"France"}}""",
        )
        // Coordinates arrive as longitude then latitude, and the point swaps them. The detail
        // joins locality, region and country.
        val place = feature.toPlaceOrNull()!!
        assertEquals("Lyon", place.label)
        assertEquals("Lyon, Rhône, France", place.detail)
        assertEquals(GeoPoint(45.764, 4.8357), place.point)
        // With only a label property, that label is used and there is no detail.
        val labelOnly = json.decodeFromString<OrsGeocodeFeature>("""{"geometry":{"coordinates":[1.0,2.0]},"properties":{"label":"Quelque part"}}""")
        assertEquals("Quelque part", labelOnly.toPlaceOrNull()!!.label)
        assertNull(labelOnly.toPlaceOrNull()!!.detail)
        // A coordinate with one number gives no place rather than an exception.
        assertNull(json.decodeFromString<OrsGeocodeFeature>("""{"geometry":{"coordinates":[1.0]},"properties":{"name":"x"}}""").toPlaceOrNull())
    }
}
