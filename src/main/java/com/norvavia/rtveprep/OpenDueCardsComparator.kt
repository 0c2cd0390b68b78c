/*
 * Orders triples by their third, Long component, ascending; other components never affect the
 * result.
 */
package com.norvavia.rtveprep

import kotlin.Triple
import kotlin.comparisons.compareValues

private class OpenDueCardsComparator : Comparator<Triple<*, *, Long>> {
    override fun compare(
        first: Triple<*, *, Long>,
        second: Triple<*, *, Long>,
    ): Int = compareValues(first.third, second.third)
}
