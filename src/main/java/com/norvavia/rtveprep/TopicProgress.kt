/*
 * Fraction read: 3 read of 12 sections gives 0.25, and no sections gives 0.
 */
package com.norvavia.rtveprep

private class TopicProgress(
    private val sections: List<Section>,
    private val read: Int
) : () -> Float {
    override fun invoke(): Float = if (sections.isNotEmpty()) read.toFloat() / sections.size else 0f
}
