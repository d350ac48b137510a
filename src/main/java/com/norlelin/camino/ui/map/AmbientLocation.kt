package com.norlelin.camino.ui.map

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import com.norlelin.camino.data.location.LocationClient
import com.norlelin.camino.domain.model.UserLocation

/**
 * Position GPS « ambiante » de l'utilisateur — collectée UNIQUEMENT tant que [enabled] est vrai et
 * que le composable reste dans la composition, dès que la permission de localisation est accordée.
 * Singleton-free : se désabonne avec la composition (cancel de la coroutine de collecte). Renvoie
 * `null` tant qu'aucune position n'est obtenue (ou permission absente).
 *
 * [permissionEpoch] n'est lu qu'en CLÉ du `LaunchedEffect` : le fait de l'incrémenter relance
 * l'effet, qui peut alors obtenir le GPS si la permission vient d'être accordée.
 */
@Composable
fun rememberAmbientLocation(enabled: Boolean, permissionEpoch: Int = 0): UserLocation? {
    val context = LocalContext.current
    // Kept across recompositions, so after disabling or losing permission the last position is
    // still returned, not null.
    val location = remember { mutableStateOf<UserLocation?>(null) }

    // A change to either key cancels the running collection and starts again; enabled = false only
    // stops the updates.
    LaunchedEffect(enabled, permissionEpoch) {
        if (!enabled) return@LaunchedEffect
        val client = LocationClient(context)
        if (!client.hasLocationPermission) return@LaunchedEffect
        // Position déjà connue → affichée d'emblée, puis rafraîchie par le flux (profil économie).
        client.lastKnownLocation()?.let { location.value = it }
        client.locationUpdates(LocationClient.LocationProfile.BATTERY_SAVER)
            .collect { location.value = it }
    }

    return location.value
}
