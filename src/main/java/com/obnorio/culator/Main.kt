/*
 * Runs a desktop Compose calculator in which App owns all state: the typed expression, an error
 * flag, the open screen, and the settings and history loaded from two files. Keypad presses,
 * history actions and settings controls call back into App, which changes its state and, for
 * settings and history, rewrites the whole file at once. History is trimmed to the retention
 * window when it is saved and again each time the History screen is drawn. Calculator, Field and
 * Toggle are small drawing pieces that report input back.
 */
package com.obnorio.culator

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import java.io.File
import java.math.BigDecimal
import java.text.DateFormat
import kotlin.math.roundToInt

/** The app's screens; every one but the calculator is reached from the top bar's menu. */
enum class Screen(val title: String) { Calculator("Calculator"), History("History"), RandomAverage("Random average"), Settings("Settings") }

/** historyRetentionDays in milliseconds, as recentHistory takes it. */
val AppSettings.retentionMs get() = historyRetentionDays * 24L * 60L * 60L * 1000L

/**
 * The data folder is .culator under the user's home, and nothing creates it until the first write.
 */
fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "Culator") {
        App(File(System.getProperty("user.home"), ".culator"))
    }
}

/** The whole app; settings and history are kept in files under folder. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun App(folder: File) {
    val settingsFile = File(folder, "settings.properties")
    val historyFile = File(folder, "history.tsv")
    var settings by remember { mutableStateOf(readSettings(settingsFile)) }
    var history by remember { mutableStateOf(readHistory(historyFile)) }
    var screen by remember { mutableStateOf(Screen.Calculator) }
    var expression by remember { mutableStateOf("") }
    var error by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }

    /** Keeps entries within the retention, newest first, and writes them. */
    fun updateHistory(entries: List<HistoryEntry>) {
        // recentHistory gets the current time, so entries that aged past the retention are dropped
        // on every change, and the file is rewritten whole from what is kept.
        history = recentHistory(entries, System.currentTimeMillis(), settings.retentionMs)
        writeHistory(historyFile, history)
    }

    fun updateSettings(changed: AppSettings) {
        settings = changed
        writeSettings(settingsFile, changed)
    }

    // With followSystemTheme on, darkMode is ignored and the system's setting picks the dark or
    // light scheme.
    val scheme = if (if (settings.followSystemTheme) isSystemInDarkTheme() else settings.darkMode) darkColorScheme() else lightColorScheme()
    MaterialTheme(if (settings.accent == "Custom") scheme.copy(primary = Color(settings.customAccent)) else scheme) {
        Scaffold(topBar = {
            TopAppBar(
                title = { Text(screen.title) },
                navigationIcon = {
                    if (screen != Screen.Calculator) IconButton({ screen = Screen.Calculator }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                },
                actions = {
                    IconButton({ menuOpen = true }) { Icon(Icons.Default.Menu, "Menu") }
                    DropdownMenu(menuOpen, { menuOpen = false }) {
                        // drop(1) leaves out Calculator because it is the first entry; picking an
                        // item also closes the menu.
                        Screen.entries.drop(1).forEach {
                            DropdownMenuItem({ Text(it.title) }, { screen = it; menuOpen = false })
                        }
                    }
                },
            )
        }) { padding ->
            Column(Modifier.padding(padding).padding(16.dp).fillMaxSize(), Arrangement.spacedBy(8.dp)) {
                when (screen) {
                    // Every key first clears the error, so Error only lasts until the next press.
                    Screen.Calculator -> Calculator(expression, error) { key ->
                        error = false
                        // C empties the expression, ⌫ drops the last character and does nothing on
                        // empty, = shows Error when confirmedEntry returns null, and any other
                        // key, operators included, is appended as typed.
                        when (key) {
                            'C' -> expression = ""
                            '⌫' -> expression = expression.dropLast(1)
                            '=' -> confirmedEntry(expression, System.currentTimeMillis())?.let {
                                // The result replaces the expression so typing continues from it;
                                // after an error the expression stays as it was.
                                expression = it.result
                                updateHistory(history + it)
                            } ?: run { error = true }
                            else -> expression += key
                        }
                    }
                    Screen.History -> {
                        val selectedEntry = remember { mutableStateOf<HistoryEntry?>(null) }
                        // Filtered again at draw time, so an entry that aged out while the app
                        // stayed open is hidden before the file is next rewritten.
                        val items = recentHistory(history, System.currentTimeMillis(), settings.retentionMs)
                        // Restore loads the entry's equation and returns to the calculator; delete
                        // removes the first entry equal to the given one and saves.
                        val content = HistoryItemContent(items, selectedEntry, DateFormat.getDateTimeInstance(), {
                            expression = it.equation
                            error = false
                            screen = Screen.Calculator
                        }, { updateHistory(history - it) })
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) { items(items.size) { content(this, it) } }
                    }
                    Screen.RandomAverage -> {
                        var total by remember { mutableStateOf("") }
                        var count by remember { mutableStateOf("") }
                        var values by remember { mutableStateOf<Result<List<BigDecimal>>?>(null) }
                        Field("Total", total) { total = it }
                        Field("Count", count) { count = it }
                        Button({
                            // runCatching turns a malformed total or count, whose parsers throw,
                            // and any exception from randomAverage into a failure shown below
                            // instead of a crash.
                            values = runCatching { randomAverage(BigDecimal(total), count.toInt(), offsetRange = settings.offsetRange) }
                        }) { Text("Generate") }
                        // onSuccess returns the same Result so onFailure can follow; null means
                        // Generate was never pressed.
                        values?.onSuccess { it.forEach { Text(it.display(), fontSize = 20.sp) } }
                            ?.onFailure { Text(it.message.orEmpty(), color = MaterialTheme.colorScheme.error) }
                    }
                    // with(settings) lets each control save a copy of the current settings with
                    // one field changed.
                    Screen.Settings -> with(settings) {
                        Toggle("Dark mode", darkMode) { updateSettings(copy(darkMode = it)) }
                        Toggle("Follow system theme", followSystemTheme) { updateSettings(copy(followSystemTheme = it)) }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("Accent")
                            listOf("System", "Custom").forEach { FilterChip(accent == it, { updateSettings(copy(accent = it)) }, { Text(it) }) }
                        }
                        // %08X prints a negative Int unsigned, so -16777216 shows as FF000000.
                        Field("Custom accent (hex)", "%08X".format(customAccent)) {
                            // Only exactly eight hex digits are saved; toLong(16).toInt() keeps
                            // the low 32 bits, turning FF000000 into 4278190080 and then
                            // -16777216.
                            if (it.matches(Regex("[0-9A-Fa-f]{8}"))) updateSettings(copy(customAccent = it.toLong(16).toInt()))
                        }
                        Text("Offset range: $offsetRange")
                        // steps = 98 places 98 stops between the ends, giving 100 positions one
                        // apart that roundToInt makes whole.
                        Slider(offsetRange.toFloat(), { updateSettings(copy(offsetRange = it.roundToInt())) }, valueRange = 1f..100f, steps = 98)
                        // Only whole numbers of at least 1 are saved; other text stays in the
                        // field and the setting keeps its value.
                        Field("History retention (days)", "$historyRetentionDays") { text ->
                            text.toIntOrNull()?.takeIf { it >= 1 }?.let { updateSettings(copy(historyRetentionDays = it)) }
                        }
                        Toggle("Keep screen on", keepScreenOn) { updateSettings(copy(keepScreenOn = it)) }
                    }
                }
            }
        }
    }
}

@Composable
fun Calculator(expression: String, error: Boolean, onKey: (Char) -> Unit) {
    Text(expression, Modifier.fillMaxWidth(), fontSize = 36.sp, textAlign = TextAlign.End)
    if (error) Text("Error", Modifier.fillMaxWidth(), MaterialTheme.colorScheme.error, textAlign = TextAlign.End)
    // Each string is a row and each character a key; weight(1f) splits a row equally, so C and ⌫
    // take half a row each.
    listOf("C⌫", "789÷", "456×", "123-", "0.=+").forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { key -> Button({ onKey(key) }, Modifier.weight(1f)) { Text("$key", fontSize = 24.sp) } }
        }
    }
}

/** A text field that keeps what is typed and hands each edit to take. */
@Composable
fun Field(label: String, initial: String, take: (String) -> Unit) {
    // initial is read only on first composition; afterwards the field keeps its own text, so a
    // rejected edit stays visible.
    var text by remember { mutableStateOf(initial) }
    OutlinedTextField(text, { text = it; take(it) }, label = { Text(label) }, singleLine = true)
}

/**
 * The whole row takes the click; the Switch has no callback and only shows the state.
 */
@Composable
fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, null)
    }
