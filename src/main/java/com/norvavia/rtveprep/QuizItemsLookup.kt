package com.norvavia.rtveprep

class QuizItemsLookup(private val items: List<Question>): (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index, though the value is unused.
        items[index]
        // every item shares the default (null) content type
        return null
    }
}
