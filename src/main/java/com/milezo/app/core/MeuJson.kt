/*
 * Writes JSON text by hand. quote escapes a Kotlin string into a JSON string literal, and the
 * other helpers join already-serialized values into arrays or objects. Values given to obj and
 * intMap are inserted verbatim, so callers must pass valid JSON.
 */
package com.milezo.app.core

object MeuJson {
    /**
     * The capacity only reserves room for the two quotes, and the builder grows as escapes are
     * added.
     */
    fun quote(value: String): String = buildString(value.length + 2) {
        append('"')
        for (character in value) {
            when (character) {
                '\\' -> append("\\\\")
                '"' -> append("\\\"")
                '\b' -> append("\\b")
                '\u000C' -> append("\\f")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                else -> {
                    if (character < ' ') {
                        append("\\u%04x".format(character.code))
                    } else {
                        append(character)
                    }
                }
            }
        }
        append('"')
    }

    fun stringArray(items: List<String>): String =
        items.joinToString(prefix = "[", postfix = "]", separator = ",") { item -> quote(item) }

    /**
     * Keys are quoted but values are not. Duplicate keys are kept in the order given.
     */
    fun obj(vararg fields: Pair<String, String>): String =
        fields.joinToString(prefix = "{", postfix = "}", separator = ",") { (key, value) ->
            "${quote(key)}:$value"
        }

    /**
     * Entry order follows the map's own iteration order.
     */
    fun intMap(map: Map<String, Int>): String =
        map.entries.joinToString(prefix = "{", postfix = "}", separator = ",") { (key, value) ->
            "${quote(key)}:$value"
        }

    /**
     * A null value becomes the bare JSON literal null.
     */
    fun nullableString(value: String?): String = value?.let(::quote) ?: "null"
}
