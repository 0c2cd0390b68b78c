/*
 * Produces the key for a reader list position from the entry at that index.
 */
package com.norvavia.rtveprep

private class ReaderKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
