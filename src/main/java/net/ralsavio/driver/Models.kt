package net.ralsavio.driver

import org.json.JSONObject

/**
 * The value may arrive as either a number or a string. This folds both shapes into a Double and
 * returns 0.0 when the key is absent, JSON-null or unparseable.
 */
internal fun JSONObject.optFlexibleDouble(key: String): Double {
    // Absent and JSON-null keys both yield 0.0, indistinguishable from a real zero.
    if (!has(key) || isNull(key)) return 0.0
    return when (val v = get(key)) {
        is Number -> v.toDouble()
        is String -> v.toDoubleOrNull() ?: 0.0
        else -> 0.0
    }
}
/**
 * toInt truncates toward zero, so "3.9" gives 3 and -2.7 gives -2.
 */
internal fun JSONObject.optFlexibleInt(key: String): Int = optFlexibleDouble(key).toInt()

/**
 * Android's `JSONObject.optString` returns the literal string `"null"` for a JSON null. Wrap it so
 * callers can tell "absent/null" from a real value.
 */
internal fun JSONObject.optStringOrNull(key: String): String? =
    if (!has(key) || isNull(key)) null else optString(key)

/** Optional integer field — returns null if the key is absent OR JSON-null, else its number. */
internal fun JSONObject.optFlexibleIntOrNull(key: String): Int? =
    if (!has(key) || isNull(key)) null else optFlexibleInt(key)
