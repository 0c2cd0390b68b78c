package com.norvavia.rtveprep

// Adapts an item-based content type to the index-based lazy list API.
class PlanItemContentTypeFunction(
    private val contentTypeProp: (TopicStat) -> Any?,
    private val items: List<TopicStat>
) : (Int) -> Any? {
    /**
     * The index is bounded by items.size, as with the key function.
     */
    override fun invoke(index: Int): Any? = contentTypeProp(items[index])
}
