/*
 * Deletes all stored session data by handing the request to the module's session manager.
 */
package expo.modules.appmetrics

internal suspend fun AppMetricsModule.clearAllSessionData() {
  sessionManager.clearAllData()
}
