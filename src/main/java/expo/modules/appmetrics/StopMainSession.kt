/*
 * Stops the module's main session, suspending until that stop call returns.
 */
package expo.modules.appmetrics

internal suspend fun AppMetricsModule.stopMainSession() {
    mainSession.stop()
}
