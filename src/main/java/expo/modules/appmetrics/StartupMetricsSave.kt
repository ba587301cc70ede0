/*
 * Suspending wrapper that saves startup metrics by calling the module's saveStartupMetrics.
 */
package expo.modules.appmetrics

internal suspend fun AppMetricsModule.saveStartupMetricsInBackground() {
    saveStartupMetrics()
}
