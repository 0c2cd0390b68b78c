/*
 * Immutable record of one quiz question: stem, answer options, an integer correct value,
 * explanation, reference, plus optional metadata with defaults.
 */
package com.norvavia.rtveprep

data class Question(
    val id: String,
    val topicId: Int,
    val stem: String,
    val options: List<String>,
    val correct: Int,
    val explanation: String,
    val reference: String,
    val rationales: List<String> = emptyList(),
    val sourceUrl: String = "",
    val level: String = "",
    val difficulty: Int = 0,
    val legalIndex: Int? = null,
    val sectionId: String = ""
)
