// Stand-in for the Mapbox Maps SDK's bindgen Value (a renderer's SDK, not served by the registries
// here): a style value held as plain Kotlin data (numbers, strings, booleans, lists, maps, null).
package com.mapbox.bindgen

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class Expected<E, V>(error: E?, val value: V?)

class Value(val contents: Any?) {
  constructor(value: Double) : this(value as Any?)

  companion object {
    @JvmStatic
    fun valueOf(value: Double) = Value(value)

    @JvmStatic
    fun nullValue() = Value(null)

    /** Parses JSON into a Value, or gives the parse error. */
    @JvmStatic
    fun fromJson(json: String): Expected<String, Value> =
      try {
        Expected(null, Value(plain(JSONTokener(json).nextValue())))
      } catch (error: Exception) {
        Expected(error.message ?: "invalid JSON", null)
      }

    private fun plain(value: Any?): Any? = when (value) {
      JSONObject.NULL -> null
      is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
      is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
      is Number -> value.toDouble()
      else -> value
    }
  }
}
