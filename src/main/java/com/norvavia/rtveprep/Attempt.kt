/*
 * One quiz attempt: its question ids, answers keyed by question id, points, right/wrong/blank
 * counts and timing flags.
 */
package com.norvavia.rtveprep

data class Attempt(val id: String, val title: String, val time: Long, val questionIds: List<String>, val answers: Map<String, Int>, val points: Double, val correct: Int, val wrong: Int, val blank: Int, val learning: Boolean = false, val elapsedMs: Long = 0, val durationMs: Long = 0, val timedOut: Boolean = false)
