package com.norvavia.rtveprep

/**
 * Spaced-review state of one question or card: the last answer time, when it is due again, how
 * many delayed successes in a row it has, how often it was seen and why it was last scheduled.
 */
data class ReviewRecord(
    val last: Long,
    val due: Long,
    val delayedSuccesses: Int = 0,
    val seen: Int = 0,
    val reason: String,
)
