/*
 * Counts a day's questions, sections and cards; active when any is nonzero.
 */
package com.norvavia.rtveprep

data class DayActivity(val questions: Int = 0, val sections: Set<String> = emptySet(), val cards: Int = 0) {
    val active: Boolean get() = questions > 0 || sections.isNotEmpty() || cards > 0
}
