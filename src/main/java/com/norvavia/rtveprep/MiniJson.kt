/*
 * Reads JSON text into nested Kotlin maps, lists and scalars, and writes such values back out as
 * JSON text. parseObject drives a private Reader that walks the text with a single cursor, pos.
 * Reader dispatches on the next character to obj, array, string, word or number, and each of these
 * leaves pos just past what it consumed. write recurses over a value tree and uses quote to escape
 * strings. Only an object is accepted at the top level.
 */
package com.norvavia.rtveprep

/**
 * Small JSON reader and writer with plain Kotlin values: objects are Map<String, Any?> (in file
 * order), arrays List<Any?>, integral numbers Long, other numbers Double, then String, Boolean
 * and null. Malformed text throws IllegalArgumentException.
 */
object MiniJson {
    /**
     * Leading whitespace is skipped, a first character other than '{' fails, and after the object
     * only whitespace may remain, so "{} x" throws.
     */
    fun parseObject(text: String): Map<String, Any?> {
        val reader = Reader(text)
        reader.space()
        require(reader.peek() == '{') { "JSON object expected" }
        // The cast holds because value() sends '{' to obj(), which returns a LinkedHashMap.
        @Suppress("UNCHECKED_CAST")
        val value = reader.value() as Map<String, Any?>
        reader.space()
        require(reader.done()) { "Unexpected text after JSON at ${reader.pos}" }
        return value
    }

    /**
     * Every level of the recursion appends to this one StringBuilder.
     */
    fun write(value: Any?): String = StringBuilder().also { write(value, it) }.toString()

    private fun write(value: Any?, out: StringBuilder) {
        // A Double with no fraction and a magnitude below 1e15 is written as an integer, so 3.0
        // gives "3" while 2.5 stays "2.5". NaN and infinities fail the require. A Float goes
        // through its decimal string, so 0.1f writes "0.1" rather than its widened binary value.
        when (value) {
            null -> out.append("null")
            is String -> quote(value, out)
            is Boolean, is Int, is Long, is Short, is Byte -> out.append(value.toString())
            is Double -> { require(value.isFinite()); out.append(if (value % 1.0 == 0.0 && kotlin.math.abs(value) < 1e15) value.toLong().toString() else value.toString()) }
            is Float -> write(value.toString().toDouble(), out)
            is Map<*, *> -> {
                out.append('{')
                // Entries come out in the map's own iteration order, with a comma before every
                // entry except the first.
                value.entries.forEachIndexed { i, (k, v) ->
                    if (i > 0) out.append(',')
                    // A non-String key such as 1 in mapOf(1 to 2) throws instead of being
                    // converted.
                    quote(k as? String ?: throw IllegalArgumentException("JSON keys are strings"), out)
                    out.append(':')
                    write(v, out)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                // Any Iterable, not only List, is written as an array.
                value.forEachIndexed { i, v -> if (i > 0) out.append(','); write(v, out) }
                out.append(']')
            }
            else -> throw IllegalArgumentException("Cannot write ${value::class.java.name} as JSON")
        }
    }

    private fun quote(text: String, out: StringBuilder) {
        out.append('"')
        for (c in text) when (c) {
            '"' -> out.append("\\\"")
            '\\' -> out.append("\\\\")
            '\n' -> out.append("\\n")
            '\r' -> out.append("\\r")
            '\t' -> out.append("\\t")
            '\b' -> out.append("\\b")
            '\u000C' -> out.append("\\f")
            else -> if (c < ' ' || c == '\u2028' || c == '\u2029') out.append("\\u%04x".format(c.code)) else out.append(c)
        }
        out.append('"')
    }

    /**
     * pos is the only state. Every method leaves pos just after what it read, and error messages
     * report that position.
     */
    private class Reader(val text: String) {
        var pos = 0

        fun done() = pos >= text.length
        /**
         * Running out of text here raises IllegalArgumentException, so truncated input such as
         * "{\"a\":" fails with a JSON error instead of an index error.
         */
        fun peek(): Char = if (pos < text.length) text[pos] else throw IllegalArgumentException("Unexpected end of JSON")
        /**
         * Only space, tab, CR and LF count as whitespace.
         */
        fun space() { while (pos < text.length && text[pos] in " \t\r\n") pos++ }
        fun expect(c: Char) { require(peek() == c) { "'$c' expected at $pos" }; pos++ }

        /**
         * Whitespace is skipped before a value; the callers skip whitespace after it.
         */
        fun value(): Any? {
            space()
            return when (val c = peek()) {
                '{' -> obj()
                '[' -> array()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> if (c == '-' || c in '0'..'9') number() else throw IllegalArgumentException("Unexpected '$c' at $pos")
            }
        }

        /**
         * The whole literal must match at pos, so "tru" or "nul" fails.
         */
        private fun word(word: String, value: Any?): Any? {
            require(text.startsWith(word, pos)) { "'$word' expected at $pos" }
            pos += word.length
            return value
        }

        /**
         * LinkedHashMap keeps keys in file order. A repeated key keeps its last value. A trailing
         * comma as in {"a":1,} fails, because string() then expects '"' and finds '}'.
         */
        private fun obj(): Map<String, Any?> {
            expect('{')
            val map = LinkedHashMap<String, Any?>()
            space()
            if (peek() == '}') { pos++; return map }
            while (true) {
                space()
                val key = string()
                space(); expect(':')
                map[key] = value()
                space()
                if (peek() == ',') { pos++; continue }
                expect('}')
                return map
            }
        }

        /**
         * A trailing comma as in [1,] fails, because value() then meets ']'.
         */
        private fun array(): List<Any?> {
            expect('[')
            val list = ArrayList<Any?>()
            space()
            if (peek() == ']') { pos++; return list }
            while (true) {
                list.add(value())
                space()
                if (peek() == ',') { pos++; continue }
                expect(']')
                return list
            }
        }

        private fun string(): String {
            expect('"')
            val out = StringBuilder()
            while (true) {
                val c = peek(); pos++
                when {
                    c == '"' -> return out.toString()
                    c == '\\' -> {
                        val e = peek(); pos++
                        when (e) {
                            '"', '\\', '/' -> out.append(e)
                            'b' -> out.append('\b'); 'f' -> out.append('\u000C')
                            'n' -> out.append('\n'); 'r' -> out.append('\r'); 't' -> out.append('\t')
                            'u' -> {
                                require(pos + 4 <= text.length) { "Bad \\u escape at $pos" }
                                out.append(text.substring(pos, pos + 4).toInt(16).toChar()); pos += 4
                            }
                            else -> throw IllegalArgumentException("Bad escape at $pos")
                        }
                    }
                    c < ' ' -> throw IllegalArgumentException("Control character in string at $pos")
                    else -> out.append(c)
                }
            }
        }

        /**
         * Follows the JSON number grammar: an optional minus, an integer part, an optional
         * fraction and an optional exponent. "42" gives Long 42. "-0.5e3" gives Double -500.0. An
         * integer too large for a Long, such as 9223372036854775808, falls back to Double.
         */
        private fun number(): Any {
            val start = pos
            if (peek() == '-') pos++
            fun digits(): Int { val from = pos; while (pos < text.length && text[pos] in '0'..'9') pos++; return pos - from }
            val intStart = pos
            require(digits() > 0) { "Digit expected at $pos" }
            // "0" and "0.5" pass, while "012" fails here.
            require(!(text[intStart] == '0' && pos - intStart > 1)) { "Leading zero at $intStart" }
            var integral = true
            if (pos < text.length && text[pos] == '.') { pos++; require(digits() > 0) { "Digit expected at $pos" }; integral = false }
            if (pos < text.length && text[pos] in "eE") {
                pos++
                if (pos < text.length && text[pos] in "+-") pos++
                require(digits() > 0) { "Digit expected at $pos" }
                integral = false
            }
            val raw = text.substring(start, pos)
            return if (integral) raw.toLongOrNull() ?: raw.toDouble() else raw.toDouble()
        }
    }
}
