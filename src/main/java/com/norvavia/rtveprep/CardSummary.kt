/*
 * Three card counts: due, fresh and total, as plain integers.
 */
package com.norvavia.rtveprep

data class CardSummary(val due: Int, val fresh: Int, val total: Int)
