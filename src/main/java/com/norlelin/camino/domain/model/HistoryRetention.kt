package com.norlelin.camino.domain.model

/** How long history is kept, in months. */
enum class HistoryRetention(val months: Int?) {
    /**
     * Retention is a month count rather than days, so the cutoff follows calendar months.
     */
    THREE_MONTHS(3),
    SIX_MONTHS(6),
    ONE_YEAR(12),

    /** null months = keep forever. */
    FOREVER(null),
}
