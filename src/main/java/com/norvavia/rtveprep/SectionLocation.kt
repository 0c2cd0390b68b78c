package com.norvavia.rtveprep

/** A flat (topic, section) coordinate. */
data class SectionLocation(
    val topicId: Int,
    val legal: Boolean,
    val index: Int,
    val section: Section,
)
