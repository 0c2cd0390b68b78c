/*
 * Immutable state of one quiz run: question ids, string-keyed answer, confidence and order maps,
 * position, mode flags and millisecond timestamps; data-class copy produces each updated state.
 */
package com.norvavia.rtveprep

data class QuizSession(
    val id: String,
    val title: String,
    val ids: List<String>,
    val scoredCount: Int,
    val answers: Map<String, Int> = emptyMap(),
    val position: Int = 0,
    val ended: Boolean = false,
    val chooseTen: Boolean = false,
    val excluded: Set<String> = emptySet(),
    val learning: Boolean = false,
    val confidence: Map<String, Int> = emptyMap(),
    val checked: Set<String> = emptySet(),
    val orders: Map<String, List<Int>> = emptyMap(),
    val startedAt: Long = 0L,
    val durationMs: Long = 0L,
    val endedAt: Long = 0L,
    val timedOut: Boolean = false
)
