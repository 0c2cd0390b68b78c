/*
 * Gives every item a null content type, so all cards share one.
 */
package com.norvavia.rtveprep

object PlanItemNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
