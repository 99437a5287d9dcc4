/*
 * Drives the whole App through Compose UI tests on a temporary folder, pressing keys, opening
 * screens from the menu and checking both the screen and the files. restart drops the running app
 * and builds a new one on the same folder, so the tests can see that history and settings survive.
 * Helpers tell keys from the display by whether a node is clickable.
 */
package com.obnorio.culator

import androidx.compose.runtime.*
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class AppTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val folder = TemporaryFolder()
    private var start by mutableStateOf(0)

    /**
     * key(start) discards App and builds a fresh one whenever start changes, rereading both files
     * from the same folder.
     */
    @Before fun startApp() = compose.setContent { key(start) { App(folder.root) } }

    /** Starts a new app on the same folder. */
    private fun restart() = start++.also { compose.waitForIdle() }

    private fun node(text: String) = compose.onNode(hasText(text))
    private fun key(text: String) = compose.onNode(hasText(text) and hasClickAction())
    /**
     * A key and the display can show the same text, like 7 after 1+2×3; only the display has no
     * click action.
     */
    private fun display(text: String) = compose.onNode(hasText(text) and !hasClickAction())
    private fun press(keys: String) = keys.forEach { key("$it").performClick() }
    private fun history() = readHistory(File(folder.root, "history.tsv"))

    private fun open(title: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        node(title).performClick()
    }

    /** Every node's texts, in screen order. */
    private fun texts() = compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
        .map { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** The equations that the History screen lists, top to bottom. */
    private fun historyRows() = texts().filter { it.size == 3 }.map { it[1] }

    private fun confirmTwoAndLongPress(equation: String) {
        press("1+2=C")
        // Lets the clock move on so the two entries get different timestamps and a definite
        // newest-first order.
        Thread.sleep(2)
        press("2×3=")
        open("History")
        // The row is found as a clickable node holding the equation.
        key(equation).performTouchInput { longClick() }
    }

    @Test fun calculates_and_records_only_what_evaluates() {
        press("1+2×3=")
        display("7").assertExists()
        // 5+ does not evaluate, so the display keeps it, shows Error and nothing is added to the
        // file.
        press("C5+=")
        display("5+").assertExists()
        node("Error").assertExists()
        assertEquals(listOf("1+2×3" to "7"), history().map { it.equation to it.result })
    }

    @Test fun history_lists_newest_first() {
        confirmTwoAndLongPress("1+2")
        assertEquals(listOf("2×3", "1+2"), historyRows())
    }

    @Test fun restore_puts_the_equation_back() {
        confirmTwoAndLongPress("1+2")
        node("Restore").performClick()
        node("Calculator").assertExists()
        display("1+2").assertExists()
    }

    @Test fun delete_removes_the_entry_for_good() {
        confirmTwoAndLongPress("1+2")
        node("Delete").performClick()
        restart()
        open("History")
        assertEquals(listOf("2×3"), historyRows())
    }

    @Test fun random_average_lists_values_that_keep_the_total() {
        open("Random average")
        node("Total").performTextReplacement("100")
        node("Count").performTextReplacement("3")
        node("Generate").performClick()
        // Only nodes whose one text is a whole number count as generated values.
        val values = texts().mapNotNull { it.singleOrNull()?.toIntOrNull() }
        assertEquals(3, values.size)
        assertEquals(100, values.sum())
        // A fractional total must fail with this message.
        node("Total").performTextReplacement("10.5")
        node("Generate").performClick()
        node("Enter a whole-number total").assertExists()
    }

    @Test fun dark_mode_changes_the_open_window() {
        open("Settings")
        // Turns system theme off so the Dark mode switch takes effect.
        node("Follow system theme").performClick()
        // Samples the bottom-left pixel, taken as the window background.
        fun background() = compose.onRoot().captureToImage().toPixelMap().let { it[1, it.height - 1] }
        node("Dark mode").performClick()
        val light = background()
        node("Dark mode").performClick()
        assertTrue(background().luminance() < light.luminance())
    }

    @Test fun settings_are_kept() {
        open("Settings")
        // Sets the slider to 50 through its progress semantics action.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(50f) }
        node("History retention (days)").performTextReplacement("30")
        restart()
        open("Settings")
        node("Offset range: 50").assertExists()
        node("30").assertExists()
    }
}
