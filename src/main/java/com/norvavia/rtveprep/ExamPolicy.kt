/*
 * Bundles an exam's mode, its question counts, a reserve percentage and general topic ids.
 */
package com.norvavia.rtveprep

data class ExamPolicy(
    val mode: String,
    val practiceCount: Int,
    val minimumCount: Int,
    val reservePercent: Int,
    val mandatoryCount: Int,
    val choicePoolCount: Int,
    val retainCount: Int,
    val generalTopicIds: Set<Int>,
)
