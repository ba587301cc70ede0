/*
 * Builds one log record from already validated name, body and severity, then appends it to the
 * main session's logs.
 */
package expo.modules.appmetrics

import expo.modules.appmetrics.logevents.SanitizedLogAttributes
import expo.modules.appmetrics.logevents.Severity
import expo.modules.appmetrics.storage.LogRecord
import expo.modules.appmetrics.utils.JsonAny
import expo.modules.appmetrics.utils.TimeUtils

/**
 * `sanitized` only supplies the dropped-attribute count; the raw `attributes` map is what gets
 * encoded.
 */
internal suspend fun AppMetricsModule.saveLog(
  validatedName: String,
  validatedBody: String,
  severity: Severity,
  attributes: Map<String, Any>?,
  sanitized: SanitizedLogAttributes,
) {
  // Startup metrics are persisted before the log entry is added
  saveStartupMetrics()
  // A null attributes map gives a null attributesJson rather than an empty object. The timestamp
  // is taken when the record is built, after saveStartupMetrics returns.
  mainSession.addLogs(
    listOf(
      LogRecord(
        name = validatedName,
        body = validatedBody,
        severity = severity.rawValue,
        attributesJson = attributes?.let { JsonAny.encodeMapToJsonString(it) },
        sessionId = mainSession.sessionId,
        droppedAttributesCount = sanitized.droppedCount,
        timestamp = TimeUtils.currentTimestampInISOFormat,
      )
    )
  )
}
