/*
 * Turns a small Markdown subset into block and span structures, and into plain prose. parse reads
 * the normalized lines once with a single index. For each line it tries a fence, a heading, a
 * quote, a table, a list and then a paragraph, in that order, and each branch moves the index past
 * the lines it uses. startsBlock uses the same tests, so paragraphs and list continuations stop
 * where another block would begin. inline splits a line into bold and code spans, and
 * blockPlainText and strip flatten the parsed blocks into text through inlinePlain.
 */
package com.norvavia.rtveprep

/**
 * Parser propio, mínimo y sin dependencias, para un subconjunto sencillo de
 * Markdown: párrafos, encabezados, listas, citas, tablas, bloques de código y
 * negrita/código en línea.
 *
 * No sustituye a un parser de Markdown completo.
 */
internal object MarkdownLite {

    /**
     * The groups are the leading indent, the marker, the digits of an ordered marker, and the item
     * text. For example, "  2) foo" gives indent 2, number "2" and text "foo". At least one
     * whitespace character must follow the marker.
     */
    private val listLine = Regex("^(\\s*)([-*]|(\\d+)[.)])\\s+(.*)$")

    /** Divide el texto en párrafos recortados, descartando los vacíos. */
    fun plainParagraphs(text: String): List<String> =
        text.replace("\r\n", "\n")
            .split(Regex("\\n\\s*\\n"))
            .map { it.trim() }
            .filter { it.isNotEmpty() }

    private fun isFence(line: String) = line.trimStart().startsWith("```")

    private fun heading(line: String): MdBlock.Heading? {
        val trimmed = line.trimStart()
        val hashes = trimmed.takeWhile { it == '#' }
        val len = hashes.length
        // Only one to four hashes followed by a space make a heading, so "#####x" and "#x" fall
        // through to other blocks.
        if (len !in 1..4 || trimmed.length <= len || trimmed[len] != ' ') return null
        // Levels are clamped to 2..3: "# T" becomes level 2 and "#### T" becomes level 3.
        val level = len.coerceAtLeast(2).coerceAtMost(3)
        // Trailing closing hashes are dropped, so "## Title ##" yields "Title".
        return MdBlock.Heading(level, trimmed.substring(len + 1).trim().trimEnd('#', ' ', '\t').trim())
    }

    private fun isQuote(line: String) = line.trimStart().startsWith(">")

    private fun cells(line: String): List<String> {
        val trimmed = line.trim()
        // One outer pipe is removed on each side, but not a trailing pipe preceded by a backslash.
        // "| a | b |" becomes ["a", "b"].
        val body = trimmed.removePrefix("|").let { if (it.endsWith("|") && !it.endsWith("\\|")) it.dropLast(1) else it }
        return body.split('|').map { it.trim() }
    }

    private val separatorCell = Regex(":?-+:?")
    private fun isTableStart(lines: List<String>, i: Int): Boolean {
        if (i + 1 >= lines.size) return false
        val header = lines[i].trim()
        val divider = lines[i + 1].trim()
        if (!header.startsWith("|") || !divider.contains("-")) return false
        val dividerCells = cells(divider)
        // Every divider cell needs at least one dash, with optional colons, as in "|---|:-:|". An
        // empty cell rejects the table.
        return dividerCells.isNotEmpty() && dividerCells.all { separatorCell.matches(it) }
    }

    /**
     * A continuation line that passes this test is treated as the start of a new block instead.
     */
    private fun startsBlock(lines: List<String>, i: Int): Boolean {
        val line = lines[i]
        return isFence(line) || heading(line) != null || isQuote(line) ||
                listLine.matches(line) || isTableStart(lines, i)
    }

    fun parse(source: String): List<MdBlock> {
        // Normaliza los saltos de línea y trabaja línea a línea.
        val lines = source.replace("\r\n", "\n").replace('\r', '\n').split('\n')
        val blocks = ArrayList<MdBlock>()
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            // Blank lines only separate blocks and produce nothing.
            if (line.isBlank()) { i++; continue }

            if (isFence(line)) {
                // The text after the opening backticks is kept as the language, which may be
                // empty.
                val language = line.trimStart().removePrefix("```").trim()
                i++
                val body = ArrayList<String>()
                // A fence without a closing line takes in the rest of the input.
                while (i < lines.size && !isFence(lines[i])) { body.add(lines[i]); i++ }
                if (i < lines.size) i++ // cerrar la valla
                blocks.add(MdBlock.Code(body.joinToString("\n").trimEnd(), language))
                continue
            }

            heading(line)?.let { blocks.add(it); i++; continue }

            if (isQuote(line)) {
                val body = ArrayList<String>()
                while (i < lines.size && isQuote(lines[i])) {
                    // The marker and one following space are removed, so "> a" and ">a" both give
                    // "a".
                    body.add(lines[i].trimStart().removePrefix(">").removePrefix(" "))
                    i++
                }
                blocks.add(MdBlock.Quote(body.joinToString("\n").trim()))
                continue
            }

            if (isTableStart(lines, i)) {
                val header = cells(lines[i])
                i += 2 // cabecera + fila separadora
                val rows = ArrayList<List<String>>()
                // The table ends at the first line that does not start with a pipe.
                while (i < lines.size && lines[i].trim().startsWith("|")) {
                    val cell = cells(lines[i])
                    // Normalizar al mismo ancho de la cabecera.
                    rows.add(if (cell.size >= header.size) cell.take(header.size)
                    else cell + (1..(header.size - cell.size)).map { "" })
                    i++
                }
                blocks.add(MdBlock.Table(header, rows))
                continue
            }

            if (listLine.matches(line)) {
                val items = ArrayList<MdItem>()
                while (i < lines.size) {
                    val current = lines[i]
                    // A blank line ends the list, so two lists separated by a blank line become
                    // two ListItems blocks.
                    if (current.isBlank()) break // fin de la lista
                    val match = listLine.matchEntire(current)
                    if (match != null) {
                        // Only two nesting levels exist: an indent of 2 or more gives depth 1.
                        // Bullet markers leave number null.
                        val indent = match.groupValues[1].length
                        items.add(
                            MdItem(
                                text = match.groupValues[4].trim(),
                                depth = if (indent >= 2) 1 else 0,
                                number = match.groupValues[3].toIntOrNull(),
                            ),
                        )
                        i++
                        continue
                    }
                    // Continuación de un ítem en la línea siguiente (sin viñeta).
                    if (!current.startsWith(" ")) break
                    if (items.isEmpty() || startsBlock(lines, i)) break
                    // The continuation is joined to the previous item's text with a single space.
                    val last = items.removeAt(items.lastIndex)
                    items.add(last.copy(text = "${last.text} ${current.trim()}"))
                    i++
                }
                blocks.add(MdBlock.ListItems(items))
                continue
            }

            // Párrafo: recoge las líneas consecutivas que no son otro bloque.
            val body = ArrayList<String>()
            // The body.isEmpty() guard ensures the first line is always taken, so the outer loop
            // always advances. Line breaks inside the paragraph are kept.
            while (i < lines.size && lines[i].isNotBlank() &&
                (body.isEmpty() || !startsBlock(lines, i))
            ) {
                body.add(lines[i].trim())
                i++
            }
            blocks.add(MdBlock.Paragraph(body.joinToString("\n")))
        }
        return blocks
    }

    /** Parte una línea en tramos de código/negrita, por orden de aparición. */
    fun inline(text: String): List<MdSpan> {
        val spans = ArrayList<MdSpan>()
        val buffer = StringBuilder()
        var bold = false
        // Code spans are never marked bold, even inside a bold run.
        fun flush(code: Boolean = false) {
            if (buffer.isEmpty()) return
            spans.add(MdSpan(buffer.toString(), bold = bold && !code, code = code))
            buffer.clear()
        }
        var i = 0
        while (i < text.length) {
            val c = text[i]
            // Código en línea: se toma íntegro aunque contenga marcas dentro.
            if (c == '`') {
                val end = text.indexOf('`', i + 1)
                // The closing backtick must leave non-empty content. "``" or a lone backtick stays
                // as literal text.
                if (end > i + 1) {
                    flush()
                    buffer.append(text, i + 1, end)
                    flush(code = true)
                    i = end + 1
                    continue
                }
            }
            if (c == '*' && i + 1 < text.length && text[i + 1] == '*') {
                // Negrita: un cierre '**' debe existir más adelante, si no
                // se conserva tal cual (asterisco perdido).
                val hasClose = bold || text.indexOf("**", i + 2) > i + 2
                if (hasClose) {
                    flush()
                    bold = !bold
                    i += 2
                    continue
                }
            }
            buffer.append(c)
            i++
        }
        flush()
        // Fusionar tramos adyacentes con el mismo estilo.
        return spans.fold(ArrayList<MdSpan>()) { acc, span ->
            val last = acc.lastOrNull()
            if (last != null && last.bold == span.bold && last.code == span.code) {
                acc[acc.lastIndex] = last.copy(text = last.text + span.text)
            } else acc.add(span)
            acc
        }
    }

    /** Texto plano de una línea, sin ninguna marca. */
    fun inlinePlain(text: String): String = inline(text).joinToString("") { it.text }

    /**
     * A period is added unless the text ends in ., !, ? or :. "Title" becomes "Title.", and empty
     * text stays empty.
     */
    private fun sentence(text: String): String {
        val trimmed = text.trim()
        return if (trimmed.isEmpty() || trimmed.last() in ".!?:") trimmed else "$trimmed."
    }

    /** Texto plano de un bloque. */
    fun blockPlainText(block: MdBlock): String = when (block) {
        is MdBlock.Heading -> sentence(inlinePlain(block.text))
        is MdBlock.Paragraph -> inlinePlain(block.text)
        is MdBlock.Quote -> inlinePlain(block.text)
        is MdBlock.ListItems -> block.items.joinToString("\n") { item ->
            val bullet = item.number?.let { "$it. " } ?: ""
            "$bullet${inlinePlain(item.text)}"
        }
        is MdBlock.Table ->
            (listOf(block.header) + block.rows).joinToString("\n") { row ->
                sentence(row.filter { it.isNotBlank() }.joinToString(", ") { inlinePlain(it) })
            }
        is MdBlock.Code -> block.text
    }

    /** Convierte todo el texto en prosa sin marcas. */
    fun strip(source: String): String =
        parse(source).joinToString("\n\n") { blockPlainText(it) }
}
