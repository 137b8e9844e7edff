package helpers

import org.json.JSONObject

// Values of absent keys: "", 0 and false.
fun JSONObject.safetyString(key: String): String = optString(key, "")

fun JSONObject.safetyInt(key: String): Int = optInt(key, 0)

fun JSONObject.safetyBoolean(key: String): Boolean = optBoolean(key, false)
