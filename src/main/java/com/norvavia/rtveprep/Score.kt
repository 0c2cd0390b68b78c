package com.norvavia.rtveprep

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Result of a scored set: each wrong answer takes away a third of a correct one, blanks count
 * nothing. Passed means at least half of the total in points.
 */
data class Score(val correct: Int, val wrong: Int, val blank: Int) {
    val points: Double get() = correct - wrong / 3.0
    val total: Int get() = correct + wrong + blank
    val passed: Boolean get() = points * 2 >= total
}

private val spanishNumber = DecimalFormat("0.##", DecimalFormatSymbols(Locale("es", "ES")))

/** Spanish display with at most two decimals: 27.0 gives "27", 26.666… gives "26,67". */
fun Double.format(): String = synchronized(spanishNumber) { spanishNumber.format(this) }

fun format(value: Float): String = value.toDouble().format()
