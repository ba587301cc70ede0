/*
 * Suspending wrapper that only calls saveStartupMetrics.
 */
package expo.modules.appmetrics

internal suspend fun AppMetricsModule.saveStartupMetricsTask() = saveStartupMetrics()
