// Stand-in for the web APIs (part of the local web stand-in): JSON reading and writing for the answers.
package standin

import com.squareup.moshi.Moshi
import java.math.BigDecimal

private val anyAdapter = Moshi.Builder().build().adapter(Any::class.java).lenient()

/** Parses JSON text into maps, lists, strings, doubles, booleans and nulls; null when it is not JSON. */
fun parseJson(text: String): Any? = runCatching { anyAdapter.fromJson(text) }.getOrNull()

@Suppress("UNCHECKED_CAST")
fun Any?.obj(): Map<String, Any?> = this as? Map<String, Any?> ?: emptyMap()

@Suppress("UNCHECKED_CAST")
fun Any?.arr(): List<Any?> = this as? List<Any?> ?: emptyList()

fun Any?.num(): Double? = when (this) {
    is Number -> toDouble()
    is String -> trim().toDoubleOrNull()
    else -> null
}

fun Any?.str(): String? = when (this) {
    null -> null
    is String -> this
    is Double -> if (this == Math.floor(this) && Math.abs(this) < 1e15) toLong().toString() else plain(this)
    else -> toString()
}

/** A decimal number as the APIs write it in strings: no exponent. */
fun plain(d: Double): String =
    if (!d.isFinite()) "0" else BigDecimal.valueOf(d).stripTrailingZeros().toPlainString()

/** Writes maps, lists, strings, numbers and booleans as JSON; doubles that are whole stay plain. */
fun toJson(v: Any?): String = StringBuilder().also { write(it, v) }.toString()

private fun write(sb: StringBuilder, v: Any?) {
    when (v) {
        null -> sb.append("null")
        is String -> quote(sb, v)
        is Boolean -> sb.append(v)
        is Int, is Long, is Short, is Byte -> sb.append(v)
        is Double -> sb.append(if (v.isFinite()) plain(v) else "null")
        is Float -> write(sb, v.toDouble())
        is Number -> sb.append(v)
        is Map<*, *> -> {
            sb.append('{')
            var first = true
            for ((k, value) in v) {
                if (!first) sb.append(',')
                first = false
                quote(sb, k.toString())
                sb.append(':')
                write(sb, value)
            }
            sb.append('}')
        }
        is Iterable<*> -> {
            sb.append('[')
            var first = true
            for (e in v) {
                if (!first) sb.append(',')
                first = false
                write(sb, e)
            }
            sb.append(']')
        }
        is Array<*> -> write(sb, v.asList())
        else -> quote(sb, v.toString())
    }
}

private fun quote(sb: StringBuilder, s: String) {
    sb.append('"')
    for (c in s) {
        when {
            c == '"' -> sb.append("\\\"")
            c == '\\' -> sb.append("\\\\")
            c == '\n' -> sb.append("\\n")
            c == '\r' -> sb.append("\\r")
            c == '\t' -> sb.append("\\t")
            c < ' ' -> sb.append(String.format("\\u%04x", c.code))
            else -> sb.append(c)
        }
    }
    sb.append('"')
}
