/*
 * Stores App's settings as a properties file keyed by AppSettings' field names and its history as
 * tab-separated lines. The writer finds those names by reflection while the reader lists them by
 * hand, so the two must stay in step.
 */
package com.obnorio.culator

import java.io.File
import java.lang.reflect.Modifier
import java.util.Properties

/** Reads a properties file keyed by AppSettings' field names; a missing key keeps the default. */
fun readSettings(file: File): AppSettings = AppSettings().run {
    // Without a file the properties are empty and every value falls back to its default.
    val properties = Properties().apply { if (file.exists()) file.reader().use { load(it) } }
    fun value(key: String, default: Any) = properties.getProperty(key, "$default")
    // Passed by position, in AppSettings' constructor order; toInt throws on a value that is not a
    // whole number.
    AppSettings(
        value("darkMode", darkMode).toBoolean(),
        value("accent", accent),
        value("offsetRange", offsetRange).toInt(),
        value("customAccent", customAccent).toInt(),
        value("followSystemTheme", followSystemTheme).toBoolean(),
        value("keepScreenOn", keepScreenOn).toBoolean(),
        value("historyRetentionDays", historyRetentionDays).toInt(),
    )
}

/** Writes each instance field under its name; static ones, like the Compose compiler's $stable, are left out. */
fun writeSettings(file: File, settings: AppSettings) = Properties().run {
    AppSettings::class.java.declaredFields.filterNot { Modifier.isStatic(it.modifiers) }.forEach {
        // Lets the private backing fields be read.
        it.isAccessible = true
        setProperty(it.name, "${it[settings]}")
    }
    file.parentFile.mkdirs()
    file.writer().use { store(it, null) }
}

/** One entry a line: timestamp, equation and result, split by tabs. */
fun readHistory(file: File): List<HistoryEntry> = if (!file.exists()) emptyList() else
    file.readLines().map { line -> line.split('\t').let { (time, equation, result) -> HistoryEntry(equation, result, time.toLong()) } }

fun writeHistory(file: File, entries: List<HistoryEntry>) {
    file.parentFile.mkdirs()
    // Every line ends in a newline, so readHistory reads back one entry per line.
    file.writeText(entries.joinToString("") { "${it.timestamp}\t${it.equation}\t${it.result}\n" })
}
