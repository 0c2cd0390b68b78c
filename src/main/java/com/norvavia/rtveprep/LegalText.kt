/*
 * Immutable holder for a legal text's title, edition, link, warning and sections.
 */
package com.norvavia.rtveprep

data class LegalText(
    val title: String,
    val edition: String,
    val url: String,
    val warning: String,
    val sections: List<Section>
)
