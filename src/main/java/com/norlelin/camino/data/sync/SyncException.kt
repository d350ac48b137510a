package com.norlelin.camino.data.sync

/**
 * A typed sync failure carrying a [Kind]. The message falls back to the kind's name when
 * no detail is given.
 */
class SyncException(
    val kind: Kind,
    val detail: String? = null,
    cause: Throwable? = null,
) : Exception(detail ?: kind.name, cause) {

    /**
     * Constant names become the exception message when detail is null, so renaming changes
     * messages.
     */
    enum class Kind {
        NOT_CONFIGURED,
        UNAUTHORIZED,
        INVALID_CREDENTIALS,
        PENDING_APPROVAL,
        UNREACHABLE,
        SERVER,
        MALFORMED,
    }
}
