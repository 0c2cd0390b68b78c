package com.norvavia.rtveprep

// Adapts an item-based key to the index-based lazy list API.
class PlanItemKeyFunction(
    private val keyProp: (TopicStat) -> Any,
    private val items: List<TopicStat>
) : (Int) -> Any {
    /**
     * The index comes from the same list's size, so it stays in range.
     */
    override fun invoke(index: Int): Any = keyProp(items[index])
}
