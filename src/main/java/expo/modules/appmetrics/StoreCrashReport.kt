/*
 * Stores a crash report by handing it, with the main session id, to the session manager's
 * attribution step.
 */
package expo.modules.appmetrics

import expo.modules.appmetrics.crashreporting.CrashLogDetails
import expo.modules.appmetrics.crashreporting.CrashOrigin
import expo.modules.appmetrics.crashreporting.CrashReport
import expo.modules.appmetrics.crashreporting.attributeAndStoreCrashReport

internal suspend fun AppMetricsModule.storeCrashReport(
  payload: String,
  origin: CrashOrigin,
  report: CrashReport,
  details: CrashLogDetails,
) {
  // The main session id is passed along with the report, and attributeAndStoreCrashReport decides
  // which session receives it.
  sessionManager.attributeAndStoreCrashReport(
    mainSession.sessionId,
    payload,
    origin,
    report,
    details,
  )
}
