/*
 * Splits a whole total into count values that keep its sum, and evaluates flat arithmetic strings.
 * The parser shares one position cursor: term consumes × and ÷ before the outer loop takes + and
 * -, which gives precedence, and any thrown error becomes null.
 */
package com.obnorio.culator

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.random.Random

/** Distributes a whole total across count fields; paired offsets keep the sum unchanged. */
fun randomAverage(
    total: BigDecimal,
    count: Int,
    random: Random = Random.Default,
    offsetRange: Int = 20,
): List<BigDecimal> {
    require(count in 1..1000)
    require(offsetRange in 1..100)
    require(total.stripTrailingZeros().scale() <= 0) { "Enter a whole-number total" }

    // Floor division keeps remainder in 0 until count, even for negatives: 10 over 3 gives base 3,
    // remainder 1, values 4,3,3; -10 gives base -4, remainder 2, values -3,-3,-4.
    val base = total.divide(BigDecimal.valueOf(count.toLong()), 0, RoundingMode.FLOOR)
    val remainder = total.subtract(base.multiply(BigDecimal.valueOf(count.toLong()))).intValueExact()
    val values = MutableList(count) { index ->
        base.add(if (index < remainder) BigDecimal.ONE else BigDecimal.ZERO)
    }
    for (index in 0 until count - 1 step 2) {
        // Offsets span 1-offsetRange to offsetRange-1, e.g. -19..19 for 20; each pair gets +offset
        // and -offset, and with an odd count the last value is left alone.
        val offset = BigDecimal.valueOf(random.nextInt(1 - offsetRange, offsetRange).toLong())
        values[index] = values[index].add(offset)
        values[index + 1] = values[index + 1].subtract(offset)
    }
    return values.shuffled(random)
}

internal fun BigDecimal.display(): String = stripTrailingZeros().toPlainString()

/** Tiny arithmetic evaluator for ordered plus, minus, multiply, and divide. */
internal fun evaluate(expression: String): BigDecimal? = runCatching {
    var position = 0

    fun number(): BigDecimal {
        val negative = expression.getOrNull(position) == '-'
        if (negative) position++
        val start = position
        while (expression.getOrNull(position)?.isDigit() == true || expression.getOrNull(position) == '.') position++
        require(position > start)
        return BigDecimal(expression.substring(start, position)).let { if (negative) it.negate() else it }
    }

    fun term(): BigDecimal {
        var value = number()
        while (expression.getOrNull(position) in setOf('×', '÷')) {
            val operation = expression[position++]
            val operand = number()
            value = when (operation) {
                '×' -> value.multiply(operand)
                else -> value.divide(operand, 12, RoundingMode.HALF_UP)
            }
        }
        return value
    }

    var value = term()
    while (expression.getOrNull(position) in setOf('+', '-')) {
        val operation = expression[position++]
        val operand = term()
        value = if (operation == '+') value.add(operand) else value.subtract(operand)
    }
    // Leftover characters, such as a trailing space, make the result null.
    require(position == expression.length)
    value
}.getOrNull()
