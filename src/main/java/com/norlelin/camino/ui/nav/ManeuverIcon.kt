/*
 * Turns each navigation maneuver kind into a Material vector icon through an exhaustive `when`
 * with no `else` branch, so a new enum constant won't compile until it gets an icon here. Several
 * kinds share one icon, so the icon alone doesn't always tell them apart.
 */
package com.norlelin.camino.ui.nav

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.RotateLeft
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.NorthEast
import androidx.compose.material.icons.filled.NorthWest
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.TurnLeft
import androidx.compose.material.icons.filled.TurnRight
import androidx.compose.material.icons.filled.UTurnLeft
import androidx.compose.ui.graphics.vector.ImageVector
import com.norlelin.camino.domain.model.ManeuverType

/** Maps a maneuver to a Material arrow approximating the turn. */
fun ManeuverType.icon(): ImageVector = when (this) {
    ManeuverType.LEFT -> Icons.Filled.TurnLeft
    ManeuverType.RIGHT -> Icons.Filled.TurnRight
    // AutoMirrored icons are flipped horizontally in right-to-left layouts, unlike the plain
    // Filled ones.
    ManeuverType.SHARP_LEFT -> Icons.AutoMirrored.Filled.ArrowBack
    ManeuverType.SHARP_RIGHT -> Icons.AutoMirrored.Filled.ArrowForward
    ManeuverType.SLIGHT_LEFT -> Icons.Filled.NorthWest
    ManeuverType.SLIGHT_RIGHT -> Icons.Filled.NorthEast
    ManeuverType.STRAIGHT -> Icons.Filled.ArrowUpward
    ManeuverType.ROUNDABOUT_ENTER -> Icons.AutoMirrored.Filled.RotateRight
    ManeuverType.ROUNDABOUT_EXIT -> Icons.AutoMirrored.Filled.RotateLeft
    ManeuverType.U_TURN -> Icons.Filled.UTurnLeft
    ManeuverType.ARRIVE -> Icons.Filled.Flag
    ManeuverType.DEPART -> Icons.Filled.PlayArrow
    // Keep left and keep right reuse the slight-turn diagonals, so they look the same as
    // SLIGHT_LEFT and SLIGHT_RIGHT.
    ManeuverType.KEEP_LEFT -> Icons.Filled.NorthWest
    ManeuverType.KEEP_RIGHT -> Icons.Filled.NorthEast
    // UNKNOWN falls back to the same upward arrow as STRAIGHT.
    ManeuverType.UNKNOWN -> Icons.Filled.ArrowUpward
}
