/*
 * Content-type function that returns null for every item.
 */
package com.norvavia.rtveprep

private object BookmarksNoContentType : (Any) -> Nothing? {
    override fun invoke(item: Any) = null
}
