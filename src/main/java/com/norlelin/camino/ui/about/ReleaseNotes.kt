package com.norlelin.camino.ui.about

/** Notes de version : le numéro de version et la liste de ses changements. */
data class ReleaseNotes(
    val version: String,
    val changes: List<String>,
)
