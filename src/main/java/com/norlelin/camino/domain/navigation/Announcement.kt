/*
 * Holds one spoken navigation message and whether it is imminent.
 */
package com.norlelin.camino.domain.navigation

data class Announcement(val text: String, val isImminent: Boolean)
