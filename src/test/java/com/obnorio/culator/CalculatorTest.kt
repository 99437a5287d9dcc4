package com.obnorio.culator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CalculatorTest {
    @Test fun evaluate_rules() {
        assertEquals("7", evaluate("1+2×3")?.display())
        assertEquals("5", evaluate("3--2")?.display())
        assertEquals("0.5", evaluate("1÷2")?.display())
        assertNull(evaluate("5+"))
        assertNull(evaluate("2x"))
        assertNull(evaluate("1÷0"))
    }
}
