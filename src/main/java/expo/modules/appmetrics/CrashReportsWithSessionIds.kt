/*
 * Lists stored crash reports as decoded payload maps, each with its entity's sessionId added; a
 * payload that fails to decode is skipped.
 */
package expo.modules.appmetrics

import expo.modules.appmetrics.utils.JsonAny

internal suspend fun AppMetricsModule.crashReportsWithSessionIds(): List<Map<String, Any?>> {
  return sessionManager.getAllCrashReports()
    .mapNotNull { entity ->
      JsonAny.decodeJsonStringToMap(entity.payload)?.plus("sessionId" to entity.sessionId)
    }
}
