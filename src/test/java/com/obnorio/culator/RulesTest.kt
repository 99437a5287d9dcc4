/*
 * Checks the pure rules behind the app: evaluation, history trimming and the random split, with a
 * seeded Random so the split is repeatable.
 */
package com.obnorio.culator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigDecimal
import kotlin.random.Random

class RulesTest {
    @Test fun evaluate_rules() {
        assertEquals("7", evaluate("1+2×3")?.display())
        // The second minus is read as a sign, so 3 minus -2 gives 5; incomplete input, an unknown
        // character and division by zero give null.
        assertEquals("5", evaluate("3--2")?.display())
        assertNull(evaluate("5+"))
        assertNull(evaluate("2x"))
        assertNull(evaluate("1÷0"))
    }

    @Test fun recentHistory_keeps_the_retention_newest_first() {
        val kept = HistoryEntry("1+1", "2", 1_000)
        val newer = HistoryEntry("2+2", "4", 1_500)
        val old = HistoryEntry("3+3", "6", 999)
        // The cutoff is now - retentionMs = 1000: the entry at exactly 1000 stays, 999 is dropped
        // and the rest come newest first.
        assertEquals(listOf(newer, kept), recentHistory(listOf(kept, old, newer), now = 2_000, retentionMs = 1_000))
    }

    @Test fun randomAverage_keeps_the_sum_within_the_offsets() {
        val random = Random(1)
        assertEquals(listOf(3, 3, 4), randomAverage(BigDecimal.TEN, 3, random, offsetRange = 1).map { it.toInt() }.sorted())
        val values = randomAverage(BigDecimal("100.00"), 4, random, offsetRange = 5)
        assertEquals(100, values.sumOf { it.toInt() })
        assertTrue(values.all { it.toInt() in 21..29 })
        // A count of 0 and an offset range above the slider's 100 are both rejected.
        assertThrows(IllegalArgumentException::class.java) { randomAverage(BigDecimal.TEN, 0) }
        assertThrows(IllegalArgumentException::class.java) { randomAverage(BigDecimal.TEN, 3, offsetRange = 101) }
    }
}
