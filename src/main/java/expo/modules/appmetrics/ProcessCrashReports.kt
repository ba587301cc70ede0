/*
 * Runs one pass of crash report processing over crash files and process exit info. A
 * last-processed-exit store is included, and each report found is passed to storeCrashReport.
 */
package expo.modules.appmetrics

import expo.modules.appmetrics.crashreporting.CrashFileReader
import expo.modules.appmetrics.crashreporting.CrashReportProcessor
import expo.modules.appmetrics.crashreporting.ExitInfoProviderImpl
import expo.modules.appmetrics.crashreporting.PreferencesLastProcessedExitStore

internal suspend fun AppMetricsModule.processCrashReports() {
  // If metadata is null, currentAppVersion is null too; the store lambda only forwards its four
  // arguments to storeCrashReport.
  CrashReportProcessor(
    fileReader = CrashFileReader.forContext(context),
    exitProvider = ExitInfoProviderImpl(context),
    exitStore = PreferencesLastProcessedExitStore(context),
    currentAppVersion = metadata?.appVersion,
    store = { payload, origin, report, details ->
      storeCrashReport(payload, origin, report, details)
    },
  ).process()
}
