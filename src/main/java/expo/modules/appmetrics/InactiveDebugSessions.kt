/*
 * Converts the session manager's inactive sessions, with their children, into debug session
 * objects, keeping their order.
 */
package expo.modules.appmetrics

import expo.modules.appmetrics.storage.JsDebugSession

internal suspend fun AppMetricsModule.inactiveDebugSessions(): List<JsDebugSession> {
  return sessionManager.getInactiveSessions().map { JsDebugSession.fromSessionWithChildren(it) }
}
