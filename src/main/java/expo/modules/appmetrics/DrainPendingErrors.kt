package expo.modules.appmetrics

import expo.modules.appmetrics.jserrors.PendingErrorStore
import expo.modules.appmetrics.jserrors.toLogRecord

/**
 * Each error is stored under its own sessionId, so errors from different sessions stay apart.
 */
internal suspend fun AppMetricsModule.drainPendingErrors() {
  val errors = PendingErrorStore.drain(context)
  for (error in errors) {
    // A failure for one error does not stop the remaining ones from being stored.
    runCatching { sessionManager.addLogs(listOf(error.toLogRecord()), error.sessionId) }
  }
}
