// Stand-in for expo-app-metrics' JavaScript error reports: a report as a log record, and the
// reports a previous run left pending (a JSON array in the app's preferences) until drained.
package expo.modules.appmetrics.jserrors

import android.content.Context
import expo.modules.appmetrics.logevents.Severity
import expo.modules.appmetrics.storage.LogRecord
import expo.modules.appmetrics.utils.TimeUtils
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import org.json.JSONArray
import org.json.JSONObject

class ErrorReport : Record {
  @Field var sessionId = ""
  @Field var message = ""
  @Field var stack: String? = null
  @Field var isFatal = false
  @Field var timestamp: String? = null

  /** The report as a log of [sessionId]. */
  fun toLogRecord(sessionId: String) = LogRecord(
    name = if (isFatal) "js.fatal_error" else "js.error",
    body = message,
    severity = (if (isFatal) Severity.FATAL else Severity.ERROR).rawValue,
    attributesJson = stack?.let { JSONObject().put("stack", it).toString() },
    sessionId = sessionId,
    droppedAttributesCount = 0,
    timestamp = timestamp ?: TimeUtils.currentTimestampInISOFormat,
  )
}

/** The report as a log of the session it was raised in. */
fun ErrorReport.toLogRecord() = toLogRecord(sessionId)

object PendingErrorStore {
  const val PREFERENCES = "expo.modules.appmetrics.pending-errors"
  const val KEY = "errors"

  /** Returns the pending reports and forgets them. */
  fun drain(context: Context): List<ErrorReport> {
    val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    val stored = JSONArray(preferences.getString(KEY, "[]"))
    preferences.edit().remove(KEY).commit()
    return (0 until stored.length()).map { index ->
      val item = stored.getJSONObject(index)
      ErrorReport().apply {
        sessionId = item.getString("sessionId")
        message = item.optString("message")
        stack = item.optString("stack").ifEmpty { null }
        isFatal = item.optBoolean("isFatal")
        timestamp = item.optString("timestamp").ifEmpty { null }
      }
    }
  }
}
