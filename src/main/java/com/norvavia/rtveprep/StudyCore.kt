/*
 * Stateless helpers that score answers, draw exam question sets, settle choice-question exclusions
 * and split text for speech. score tallies a fixed four-option format. exam and choiceExam shuffle
 * with the supplied Random, so a seeded generator reproduces the same draw. completeExclusions
 * picks which choice questions drop out when the count is short, and speechChunks breaks long text
 * at spaces.
 */
package com.norvavia.rtveprep

import kotlin.random.Random

object StudyCore {
    fun score(
        questions: List<Question>,
        answers: Map<String, Int>,
    ): Score {
        // Ids must be unique, and every question needs exactly four options with a correct index
        // in 0..3; any failed check throws IllegalArgumentException.
        require(questions.map(Question::id).distinct().size == questions.size)
        var correct = 0
        var failed = 0
        var skipped = 0
        for (question in questions) {
            require(question.options.size == 4 && question.correct in 0..3)
            // A missing answer counts as skipped; a present answer must be in 0..3 or require
            // throws.
            val answer = answers[question.id] ?: run {
                skipped++
                continue
            }
            require(answer in 0..3)
            if (answer == question.correct) correct++ else failed++
        }
        return Score(correct, failed, skipped)
    }

    fun exam(
        pool: List<Question>,
        reserves: Boolean,
        random: Random = Random.Default,
        count: Int = 60,
        reservePercent: Int = 20,
    ): List<Question> {
        // Integer division rounds reserves down: 60 questions at 20 percent gives 12, so the pool
        // must hold at least 72.
        val reserveCount = if (reserves) count * reservePercent / 100 else 0
        require(count > 0 && pool.size >= count + reserveCount)
        require(pool.map(Question::id).distinct().size == pool.size)
        // There is one shuffled bucket per topic, in topic order. The loop takes at most one
        // question from each bucket per round, in a freshly shuffled bucket order, which spreads
        // the draw across topics. The size check above guarantees the loop ends.
        val buckets = pool.groupBy(Question::topicId)
            .toSortedMap()
            .values
            .map { it.shuffled(random).toMutableList() }
        val main = mutableListOf<Question>()
        while (main.size < count) {
            for (bucket in buckets.shuffled(random)) {
                if (main.size < count && bucket.isNotEmpty()) main += bucket.removeAt(0)
            }
        }
        val mainIds = main.map(Question::id).toSet()
        // Main questions are shuffled again so the topic rounds are hidden; reserves come only
        // from questions not drawn for the main set.
        return main.shuffled(random) +
            pool.filterNot { it.id in mainIds }.shuffled(random).take(reserveCount)
    }

    fun electronicsExam(
        pool: List<Question>,
        random: Random = Random.Default,
    ): List<Question> = choiceExam(
        pool,
        ExamPolicy("choice", 60, 60, 20, 30, 40, 30, (1..8).toSet()),
        random,
    )

    fun choiceExam(
        pool: List<Question>,
        policy: ExamPolicy,
        random: Random = Random.Default,
    ): List<Question> {
        val choiceCount = policy.mandatoryCount + policy.choicePoolCount
        // Reserves are a percentage of mandatory plus choice-pool questions, rounded down.
        val reserveCount = policy.reservePercent * choiceCount / 100
        require(policy.retainCount in 1..policy.choicePoolCount)
        require(pool.size >= choiceCount + reserveCount)
        require(pool.map(Question::id).distinct().size == pool.size)
        // Mandatory questions come only from general topics and must fill their quota or require
        // throws. The choice pool and reserve are then taken from the rest, so no id repeats.
        val general = pool.filter { it.topicId in policy.generalTopicIds }
            .shuffled(random)
            .take(policy.mandatoryCount)
        require(general.size == policy.mandatoryCount)
        val chosen = general.map(Question::id).toSet()
        val remaining = pool.filterNot { it.id in chosen }.shuffled(random)
        val choicePool = remaining.take(policy.choicePoolCount)
        val reserve = remaining.drop(policy.choicePoolCount).take(reserveCount)
        return general + choicePool + reserve
    }

    fun completeExclusions(
        choiceIds: List<String>,
        answered: Set<String>,
        excluded: Set<String>,
        needed: Int,
    ): Set<String> {
        require(needed in 0..choiceIds.size)
        // Kept exclusions must still be offered and are capped at needed. Example: choices [a, b,
        // c], answered {c}, none excluded, needed 2 gives {b, a}, because answered c comes last.
        val retained = excluded.filter { it in choiceIds }.take(needed).toMutableSet()
        // Top up from the end of the list, unanswered choices before answered ones.
        fun fill(firstPass: Boolean) {
            choiceIds.reversed()
                .asSequence()
                .filter { it !in retained }
                .filter { first -> if (firstPass) first !in answered else first in answered }
                .forEach { candidate -> if (retained.size < needed) retained += candidate }
        }
        fill(firstPass = true)
        fill(firstPass = false)
        return retained
    }

    fun speechChunks(text: String, limit: Int = 2_800): List<String> {
        require(limit >= 100)
        val chunks = mutableListOf<String>()
        var rest = text.trim()
        while (rest.length > limit) {
            // Cuts at the last space at or before limit unless that space lies in the first half,
            // in which case it cuts hard at limit. Example: with limit 100 and the only space at
            // index 30, the cut falls at 100.
            val cut = rest.lastIndexOf(' ', limit).takeIf { it > limit / 2 } ?: limit
            chunks += rest.substring(0, cut).trim()
            rest = rest.substring(cut).trimStart()
        }
        if (rest.isNotEmpty()) chunks += rest
        return chunks
    }
}
