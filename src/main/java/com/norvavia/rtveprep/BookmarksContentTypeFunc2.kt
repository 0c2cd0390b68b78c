/*
 * Applies contentType to the item at an index, giving a content type for each position.
 */
package com.norvavia.rtveprep

private class BookmarksContentTypeFunc2(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
