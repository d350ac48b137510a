/*
 * Checks the output of the four formatters: comma decimals, rounding, and a dash for NaN or
 * negative input.
 */
package com.norlelin.camino.ui

import com.norlelin.camino.ui.format.formatDistance
import com.norlelin.camino.ui.format.formatDuration
import com.norlelin.camino.ui.format.formatElevation
import com.norlelin.camino.ui.format.formatSpeed
import org.junit.Assert.assertEquals
import org.junit.Test

class FormattersTest {
    @Test
    fun formatsDistancesDurationsClimbsAndSpeeds() {
        assertEquals("340 m", formatDistance(340.2))
        assertEquals("9,5 km", formatDistance(9_500.0))
        assertEquals("25 km", formatDistance(25_300.0))
        assertEquals("—", formatDistance(Double.NaN))
        assertEquals("5 min", formatDuration(300.0))
        // 5 370 s is 1 h 29 min 30 s and shows as 1 h 30. 3 590 s is just under an hour and rounds
        // up to 1 h 00.
        assertEquals("1 h 30", formatDuration(5_370L))
        assertEquals("1 h 00", formatDuration(3_590.0))
        assertEquals("—", formatDuration(-1.0))
        assertEquals("120 m", formatElevation(119.6))
        assertEquals("4,2 km/h", formatSpeed(1.17))
    }
}
