package com.norvavia.rtveprep

object LearningCore {
    const val DAY = 86_400_000L
    private val days = listOf(1, 3, 7, 14, 30, 60)
    // Only a correct answer given with full confidence advances the interval; it counts as a delayed
    // success when it comes at or after the due date and at least a day after the last review.
    fun record(previous: ReviewRecord?, correct: Boolean, blank: Boolean, confidence: Int?, now: Long): ReviewRecord {
        // Throws IllegalArgumentException for a negative clock or a confidence outside 0..2.
        require(now >= 0 && (confidence == null || confidence in 0..2))
        val successful = correct && confidence == 2
        val reason = when {
            blank -> "blanco"; !correct -> "error"; confidence == null -> "sin autovaloración"
            !successful -> "insegura"; else -> "recordada"
        }
        // Any unsuccessful answer resets to interval 0 and is due immediately. Only the seen count
        // carries over.
        if (!successful) return ReviewRecord(now, now, 0, (previous?.seen ?: 0) + 1, reason)
        // An early or same-day repeat success does not add to the count.
        val delayed = if (previous != null && now >= previous.due && now - previous.last >= DAY) 1 else 0
        val success = (previous?.delayedSuccesses ?: 0) + delayed
        // For example, 2 successes give 7 days, and 5 or more give 60.
        val interval = success.coerceAtMost(days.lastIndex)
        // A success before the due date keeps the existing due and last timestamps.
        val due = if (previous != null && now < previous.due) previous.due else now + days[interval] * DAY
        return ReviewRecord(if (previous != null && now < previous.due) previous.last else now, due, interval,
            (previous?.seen ?: 0) + 1, reason)
    }
    /**
     * Needs two delayed successes and a latest answer that was confident and correct.
     */
    fun retained(record: ReviewRecord) = record.delayedSuccesses >= 2 && record.reason == "recordada"
    fun optionOrder(question: Question) = question.options.indices.shuffled()
    /**
     * Accepts only a permutation of exactly the four indices 0..3.
     */
    fun validOrder(order: List<Int>) = order.size == 4 && order.toSet() == (0..3).toSet()
}
