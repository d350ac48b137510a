package com.norlelin.camino.data.remote

/**
 * A typed ORS failure, classified into [Kind]. The message falls back to the kind's
 * name when no detail is given.
 */
class OrsException(
    val kind: Kind,
    /** Optional API detail. */
    val detail: String? = null,
    cause: Throwable? = null,
) : Exception(detail ?: kind.name, cause) {

    /**
     * Constant names are part of the exception message when detail is null, so renaming one
     * changes that text; callers should branch on kind, not the message.
     */
    enum class Kind {
        /** No ORS key configured. */
        MISSING_API_KEY,

        /** The service rejected the key. */
        INVALID_API_KEY,

        /** The usage limit is hit. */
        QUOTA_EXCEEDED,

        /** ORS found no routable path between two points. */
        NO_ROUTE_FOUND,

        /** Transport/IO failure. */
        NETWORK,

        /** Any unexpected service error. */
        SERVER,

        /** The response did not match the expected shape. */
        MALFORMED_RESPONSE,
    }
}
