package com.obnorio.culator

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.SemanticsMatcher
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class AppTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val folder = TemporaryFolder()
    private val historyFile get() = File(folder.root, "history.tsv")
    private var start by mutableStateOf(0)

    @Before fun startApp() = compose.setContent { key(start) { App(folder.root) } }

    /** Starts a new app on the same folder. */
    private fun restart() = start++.also { compose.waitForIdle() }

    private fun press(keys: String) = keys.forEach { compose.onNode(hasText("$it") and hasClickAction()).performClick() }

    /** The calculator's display: the text that is not a key. */
    private fun display(text: String) = compose.onNode(hasText(text) and !hasClickAction())

    private fun open(title: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText(title).performClick()
    }

    /** The equations that the History screen lists, top to bottom. */
    private fun historyRows() = texts(hasText("= ", substring = true) and hasClickAction()).map { it[1] }

    private fun texts(matcher: SemanticsMatcher) =
        compose.onAllNodes(matcher).fetchSemanticsNodes().map { node -> node.config[SemanticsProperties.Text].map { it.text } }

    private fun confirmTwoAndOpenHistory() {
        press("1+2=C")
        Thread.sleep(2)
        press("2×3=")
        open("History")
    }

    private fun longPress(text: String) = compose.onNode(hasText(text) and hasClickAction()).performTouchInput { longClick() }

    @Test fun calculates_and_records_only_what_evaluates() {
        press("1+2×3=")
        display("7").assertExists()
        assertEquals("1+2×3\t7", historyFile.readText().substringAfter('\t').trim())
        press("C5+=")
        display("5+").assertExists()
        compose.onNodeWithText("Error").assertExists()
        assertEquals(1, historyFile.readLines().size)
    }

    @Test fun history_lists_newest_first() {
        confirmTwoAndOpenHistory()
        assertEquals(listOf("2×3", "1+2"), historyRows())
    }

    @Test fun restore_puts_the_equation_back() {
        confirmTwoAndOpenHistory()
        longPress("1+2")
        compose.onNodeWithText("Restore").performClick()
        compose.onNodeWithText("Calculator").assertExists()
        display("1+2").assertExists()
    }

    @Test fun delete_removes_the_entry_for_good() {
        confirmTwoAndOpenHistory()
        longPress("1+2")
        compose.onNodeWithText("Delete").performClick()
        assertEquals(listOf("2×3"), historyRows())
        restart()
        open("History")
        assertEquals(listOf("2×3"), historyRows())
    }

    @Test fun random_average_lists_values_that_keep_the_total() {
        open("Random average")
        compose.onNodeWithText("Total").performTextReplacement("100")
        compose.onNodeWithText("Count").performTextReplacement("3")
        compose.onNodeWithText("Generate").performClick()
        val values = texts(SemanticsMatcher("a number") { it.config.getOrNull(SemanticsProperties.Text)?.singleOrNull()?.text?.toIntOrNull() != null })
            .map { it.single().toInt() }
        assertEquals(3, values.size)
        assertEquals(100, values.sum())
        compose.onNodeWithText("Total").performTextReplacement("10.5")
        compose.onNodeWithText("Generate").performClick()
        compose.onNodeWithText("Enter a whole-number total").assertExists()
    }
}
