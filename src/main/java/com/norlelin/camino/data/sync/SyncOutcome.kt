package com.norlelin.camino.data.sync

/** The result of a completed sync run. */
data class SyncOutcome(
    val uploaded: Int,
    /** Items still pending after this run. */
    val remaining: Int,
    /** Set when this run stopped early with a failure; null otherwise. */
    val failure: SyncException? = null,
)
