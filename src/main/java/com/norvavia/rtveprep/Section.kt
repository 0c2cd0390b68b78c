package com.norvavia.rtveprep

/**
 * A temario section with its markdown rendered lazily to plain text (markers stripped)
 * and split into paragraphs. Legal sections keep their text as is.
 */
data class Section(val id: String, val title: String, val text: String, val kind: String) {
    /**
     * Computed once on first access, then cached.
     */
    val plainText: String by lazy {
        if (kind == "legal") text else MarkdownLite.strip(text)
    }
    val paragraphs: List<String> by lazy {
        if (kind == "legal") {
            // Legal text bypasses the markdown parser, so its paragraphs are split from the raw
            // text.
            MarkdownLite.plainParagraphs(text)
        } else {
            MarkdownLite.parse(text).map { MarkdownLite.blockPlainText(it) }
        }
    }
}
