/*
 * Marks every session that started before the given timestamp as inactive.
 */
package expo.modules.appmetrics

internal suspend fun AppMetricsModule.deactivateOldSessions(appSessionStartTimestamp: String) {
  sessionManager.deactivateAllSessionsBefore(appSessionStartTimestamp)
}
