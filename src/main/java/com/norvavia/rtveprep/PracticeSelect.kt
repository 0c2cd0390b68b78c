package com.norvavia.rtveprep

import kotlin.random.Random

/**
 * Pure question-selection logic for the tests (no Android deps).
 * `now` = epoch millis, used to honor the review schedule (a question is "due" when due <= now).
 */
object PracticeSelect {
    const val ALL_LEVELS = ""
    const val LITERAL = "literal"
    const val APPLIED = "aplicacion"

    val topicCounts = listOf(10, 20, 30)

    fun levelMatches(q: Question, filter: String): Boolean = when (filter) {
        ALL_LEVELS -> true
        APPLIED -> q.level == APPLIED || q.level == "calculo"
        else -> q.level == filter
    }

    private fun prioritized(
        pool: List<Question>,
        reviews: Map<String, ReviewRecord>,
        now: Long,
        random: Random,
    ): List<Question> {
        // Shuffling before bucketing randomizes the order inside each bucket, because the filters
        // keep the shuffled order.
        val shuffled = pool.shuffled(random)
        val due = shuffled.filter { reviews[it.id]?.due?.let { d -> d <= now } == true }
        val unseen = shuffled.filter { it.id !in reviews }
        val done = shuffled.filter { reviews[it.id]?.due?.let { d -> d > now } == true }
        // Order is due reviews first, then never-answered questions, then those scheduled for
        // later.
        return due + unseen + done
    }

    /** Due/new questions first from the selected topics. */
    fun weak(
        pool: List<Question>,
        topicIds: List<Int>,
        reviews: Map<String, ReviewRecord>,
        now: Long,
        count: Int = 20,
        random: Random = Random.Default,
    ): List<Question> {
        val tSet = topicIds.toSet()
        val inTopics = pool.filter { it.topicId in tSet }
        // The selection is reshuffled after taking the top count, so due questions don't always
        // open the test.
        return prioritized(inTopics, reviews, now, random).take(count).shuffled(random)
    }

    /** Questions never answered. */
    fun fresh(
        pool: List<Question>,
        reviews: Map<String, ReviewRecord>,
        count: Int = 20,
        random: Random = Random.Default,
    ): List<Question> = pool.filter { it.id !in reviews }.shuffled(random).take(count)

    /** Topic test: unseen-first, then due, subset when count < pool. Null/large count → whole pool. */
    fun topicSubset(
        pool: List<Question>,
        count: Int?,
        reviews: Map<String, ReviewRecord>,
        now: Long,
        random: Random = Random.Default,
    ): List<Question> {
        // The prioritizing is skipped when every question will be used anyway.
        if (count == null || count >= pool.size) return pool.shuffled(random)
        val prioritized = prioritized(pool, reviews, now, random)
        val unseen = prioritized.filter { it.id !in reviews }
        val rest = prioritized.filter { it.id in reviews }
        // Unseen questions move ahead of due ones. For example, with count 3, 2 unseen and 4 due,
        // the test gets both unseen and 1 due.
        return (unseen + rest).take(count).shuffled(random)
    }
}
