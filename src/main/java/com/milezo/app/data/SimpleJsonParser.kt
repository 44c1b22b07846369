/*
 * A recursive-descent JSON reader over one string. Every method shares the single cursor idx, and
 * each helper moves it forward past what it consumed. parseValue picks a helper from the next
 * character: objects become insertion-ordered maps, arrays become lists, and numbers become Long
 * or Double. Calling parseValue again on the same instance continues from where the last call
 * stopped.
 */
package com.milezo.app.data

// Lenient JSON reader: stops quietly on malformed objects and arrays instead of failing.
class SimpleJsonParser(private val src: String) {
    private var idx = 0

    fun parseValue(): Any? {
        skipWs()
        // At the end of input the result is null, the same as the literal null.
        if (idx >= src.length) return null
        return when (src[idx]) {
            '{' -> parseObject()
            '[' -> parseArray()
            '"' -> parseString()
            't' -> consumeLiteral("true", true)
            'f' -> consumeLiteral("false", false)
            'n' -> consumeLiteral("null", null)
            else -> parseNumber()
        }
    }

    private fun parseObject(): Map<String, Any?> {
        // Steps past the opening brace that parseValue already checked.
        idx++
        val out = linkedMapOf<String, Any?>()
        skipWs()
        if (idx < src.length && src[idx] == '}') {
            idx++
            return out
        }
        while (idx < src.length) {
            skipWs()
            // A key that is not a quoted string ends the object and keeps the entries read so far.
            if (idx >= src.length || src[idx] != '"') break
            val key = parseString()
            skipWs()
            if (idx >= src.length || src[idx] != ':') break
            // A duplicate key overwrites the earlier value and keeps the first key's position in
            // the linked map.
            idx++
            out[key] = parseValue()
            skipWs()
            if (idx < src.length && src[idx] == ',') {
                idx++
                continue
            }
            // The closing brace is consumed only if it is present, so a stray character is left
            // for the caller.
            if (idx < src.length && src[idx] == '}') idx++
            break
        }
        return out
    }

    private fun parseArray(): List<Any?> {
        idx++
        val out = mutableListOf<Any?>()
        skipWs()
        if (idx < src.length && src[idx] == ']') {
            idx++
            return out
        }
        while (idx < src.length) {
            out.add(parseValue())
            skipWs()
            if (idx < src.length && src[idx] == ',') {
                idx++
                continue
            }
            if (idx < src.length && src[idx] == ']') idx++
            break
        }
        return out
    }

    private fun parseString(): String {
        idx++
        val sb = StringBuilder()
        while (idx < src.length) {
            val c = src[idx++]
            // An unterminated string returns everything read up to the end of the input.
            if (c == '"') break
            if (c == '\\') {
                if (idx >= src.length) break
                when (val e = src[idx++]) {
                    '"' -> sb.append('"')
                    '\\' -> sb.append('\\')
                    '/' -> sb.append('/')
                    'b' -> sb.append('\b')
                    'f' -> sb.append('\u000C')
                    'n' -> sb.append('\n')
                    'r' -> sb.append('\r')
                    't' -> sb.append('\t')
                    // Invalid hex digits are skipped without output.
                    'u' -> if (idx + 4 <= src.length) {
                        val hex = src.substring(idx, idx + 4)
                        hex.toIntOrNull(16)?.let { sb.append(it.toChar()) }
                        idx += 4
                    }
                    else -> sb.append(e)
                }
            } else {
                sb.append(c)
            }
        }
        return sb.toString()
    }

    private fun consumeLiteral(lit: String, value: Any?): Any? {
        // For example, "tru" throws and reports the index where the literal starts.
        if (!src.startsWith(lit, idx)) throw IllegalArgumentException("Unexpected token at $idx")
        idx += lit.length
        return value
    }

    private fun parseNumber(): Number {
        val start = idx
        while (idx < src.length && "0123456789+-eE.".contains(src[idx])) idx++
        val raw = src.substring(start, idx)
        // "-12" gives Long -12 and "1.5e3" gives Double 1500.0. A value too large for Long, such
        // as 99999999999999999999, makes toLongOrNull return null and falls back to Double.
        return if (raw.contains('.') || raw.contains('e', ignoreCase = true)) raw.toDouble() else raw.toLongOrNull() ?: raw.toDouble()
    }

    private fun skipWs() {
        // isWhitespace accepts more characters than the four whitespace characters JSON allows.
        while (idx < src.length && src[idx].isWhitespace()) idx++
    }
}
