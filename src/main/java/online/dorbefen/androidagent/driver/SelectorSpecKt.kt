/*
 * JSON accessors that treat an absent key and an explicit JSON null alike, returning Kotlin null
 * for both.
 */
@file:JvmName("SelectorSpecKt")

package online.dorbefen.androidagent.driver

import org.json.JSONObject

internal fun JSONObject.optNullableString(name: String): String? = if (has(name) && !isNull(name)) getString(name) else null

internal fun JSONObject.optNullableBoolean(name: String): Boolean? = if (has(name) && !isNull(name)) getBoolean(name) else null
