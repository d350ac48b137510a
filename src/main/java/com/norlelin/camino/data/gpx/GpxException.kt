package com.norlelin.camino.data.gpx

/**
 * A GPX file that could not be turned into a route, classified into [Kind].
 */
class GpxException(
    val kind: Kind,
    cause: Throwable? = null,
) : Exception(kind.name, cause) {

    /**
     * Each constant's name is also the exception message, so renaming a constant changes
     * getMessage().
     */
    enum class Kind {
        /** The file could not be opened or read. */
        UNREADABLE,

        /** The content is not well-formed GPX. */
        MALFORMED,

        /** The file holds fewer than two points. */
        EMPTY,
    }
}
