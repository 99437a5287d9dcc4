package com.obnorio.culator

/**
 * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; an entry exactly this old is still kept.
 */
const val HISTORY_RETENTION_MS = 7L * 24L * 60L * 60L * 1000L

/** Keeps entries no older than retentionMs before now, newest first. */
fun recentHistory(
    entries: List<HistoryEntry>,
    now: Long,
    retentionMs: Long = HISTORY_RETENTION_MS,
): List<HistoryEntry> = entries
    .filter { it.timestamp >= now - retentionMs }
    .sortedByDescending { it.timestamp }

/**
 * Null when the equation fails to evaluate, so it is never recorded.
 */
fun confirmedEntry(equation: String, now: Long): HistoryEntry? =
    evaluate(equation)?.let { HistoryEntry(equation, it.display(), now) }
