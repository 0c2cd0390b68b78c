/*
 * Per-topic study counts, with derived read progress and answer accuracy.
 */
package com.norvavia.rtveprep

data class TopicStat(
    val id: Int,
    val title: String,
    val sections: Int,
    val read: Int,
    val answered: Int,
    val correct: Int,
    val questions: Int,
) {
    /**
     * A topic with zero sections counts as fully read, which also avoids dividing by zero.
     */
    val readFraction get() = if (sections == 0) 1.0 else read.toDouble() / sections
    val accuracy get() = if (answered == 0) null else correct.toDouble() / answered
}
