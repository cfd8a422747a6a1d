/*
 * Private JSONObject helpers read optional fields, returning null when the key is missing or holds
 * JSON null.
 */
package online.dorbefen.androidagent.driver

import org.json.JSONObject

private fun JSONObject.optLongOrNull(name: String): Long? =
    if (has(name) && !isNull(name)) getLong(name) else null

/**
 * Blank or whitespace-only strings also come back as null, so callers treat them as unset.
 */
private fun JSONObject.optStringOrNull(name: String): String? =
    if (has(name) && !isNull(name)) getString(name).ifBlank { null } else null
