// Stand-in for expo-app-metrics' utilities (Expo's package needs its native runtime and is not
// built here): JSON maps and ISO timestamps.
package expo.modules.appmetrics.utils

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object JsonAny {
  /** The JSON object in [json] as plain values, or null when it is not one. */
  fun decodeJsonStringToMap(json: String): Map<String, Any?>? =
    runCatching { plain(JSONObject(json)) as Map<String, Any?> }.getOrNull()

  fun encodeMapToJsonString(map: Map<String, Any>): String = JSONObject(map).toString()

  private fun plain(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    else -> value
  }
}

object TimeUtils {
  val currentTimestampInISOFormat: String
    get() = Instant.now().toString()
}
