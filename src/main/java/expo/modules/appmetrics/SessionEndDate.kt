/*
 * Suspends to fetch a session's end date, typed Any?, so it may be null.
 */
package expo.modules.appmetrics

import expo.modules.appmetrics.storage.SessionSharedObject

internal suspend fun sessionEndDate(sessionSharedObject: SessionSharedObject): Any? {
  return sessionSharedObject.getEndDate()
}
