/*
 * Turns a JS error report into a log record for the main session and stores it.
 */
package expo.modules.appmetrics

import expo.modules.appmetrics.jserrors.ErrorReport

internal suspend fun AppMetricsModule.saveErrorReport(report: ErrorReport) {
  mainSession.addLogs(listOf(report.toLogRecord(sessionId = mainSession.sessionId)))
}
