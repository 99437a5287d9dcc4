/*
 * Immutable user preferences with defaults, covering theme, accent colour, offset range, screen
 * wake and history retention.
 */
package com.obnorio.culator

data class AppSettings(
    val darkMode: Boolean = true,
    val accent: String = "System",
    val offsetRange: Int = 20,
    val customAccent: Int = 0xFFCAEFAC.toInt(),
    val followSystemTheme: Boolean = true,
    val keepScreenOn: Boolean = true,
    val historyRetentionDays: Int = 7,
)
