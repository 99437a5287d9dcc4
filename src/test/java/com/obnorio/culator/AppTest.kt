package com.obnorio.culator

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/** Presses each key of keys on the calculator. */
fun SemanticsNodeInteractionsProvider.press(keys: String) =
    keys.forEach { onNode(hasText("$it") and hasClickAction()).performClick() }

/** The calculator's display: the text that is not a key. */
fun SemanticsNodeInteractionsProvider.display(text: String) = onNode(hasText(text) and !hasClickAction())

class AppTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val folder = TemporaryFolder()

    private val historyFile get() = File(folder.root, "history.tsv")

    @Test fun calculates_and_records_only_what_evaluates() {
        compose.setContent { App(folder.root) }
        compose.press("1+2×3=")
        compose.display("7").assertExists()
        assertEquals("1+2×3\t7", historyFile.readText().substringAfter('\t').trim())
        compose.press("C5+=")
        compose.display("5+").assertExists()
        compose.onNodeWithText("Error").assertExists()
        assertEquals(1, historyFile.readLines().size)
    }
}
