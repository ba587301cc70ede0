/*
 * Fetches a session's stored logs after suspending, then converts each one into a JsLogRecord.
 */
package expo.modules.appmetrics

import expo.modules.appmetrics.storage.JsLogRecord
import expo.modules.appmetrics.storage.SessionSharedObject

internal suspend fun sessionLogs(sessionSharedObject: SessionSharedObject): List<JsLogRecord> {
  // The mapping keeps the order and count of the list that getLogs returns.
  return sessionSharedObject.getLogs().map { log ->
    JsLogRecord.fromLogRecord(log)
  }
}
