package com.norvavia.rtveprep

/** Blocks that MarkdownLite parses and MarkdownView draws. */
sealed class MdBlock {
    data class Heading(val level: Int, val text: String) : MdBlock()
    data class Paragraph(val text: String) : MdBlock()
    data class Quote(val text: String) : MdBlock()
    data class ListItems(val items: List<MdItem>) : MdBlock()
    data class Table(val header: List<String>, val rows: List<List<String>>) : MdBlock()
    data class Code(val text: String, val language: String) : MdBlock()
}

/** A list item: depth 0 is the top level, 1 an indented item; number is null for bullets. */
data class MdItem(val text: String, val depth: Int, val number: Int?)

/** A run of inline text, bold or code. */
data class MdSpan(val text: String, val bold: Boolean, val code: Boolean)
