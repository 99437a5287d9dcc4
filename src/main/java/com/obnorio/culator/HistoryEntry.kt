/*
 * Immutable record of an equation, its displayed result and timestamp.
 */
package com.obnorio.culator

data class HistoryEntry(val equation: String, val result: String, val timestamp: Long)
