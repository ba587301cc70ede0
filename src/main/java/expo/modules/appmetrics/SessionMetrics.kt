/*
 * Fetches a session's stored metrics after suspending, then converts each one into a JsMetric.
 */
package expo.modules.appmetrics

import expo.modules.appmetrics.storage.JsMetric
import expo.modules.appmetrics.storage.SessionSharedObject

internal suspend fun sessionMetrics(sessionSharedObject: SessionSharedObject): List<JsMetric> {
  // The mapping keeps the order and count of the list that getMetrics returns.
  return sessionSharedObject.getMetrics().map { metric ->
    JsMetric.fromMetric(metric)
  }
}
