package com.norvavia.rtveprep

/**
 * A content pack with its own [progressNamespace] and product id.
 */
data class Specialty(
    val id: String,
    val name: String,
    val topicCount: Int,
    val officialCount: Int,
    val examRule: String,
    val asset: String,
    val sourceUrl: String,
    val productId: String,
    val plannedPrice: String,
    val freeTopicIds: Set<Int>,
    val demoQuestionCount: Int,
    val progressNamespace: String,
    val legacyPreferences: Boolean,
    val exam: ExamPolicy,
    /** Whether this pack is available; true unless given otherwise. */
    val available: Boolean = true,
)
