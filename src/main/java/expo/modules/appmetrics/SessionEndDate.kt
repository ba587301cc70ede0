package expo.modules.appmetrics

import expo.modules.appmetrics.storage.SessionSharedObject

internal suspend fun sessionEndDate(args: Array<Any?>): Any? {
  // args[0] must be a SessionSharedObject; anything else throws ClassCastException.
  val sessionSharedObject = args[0] as SessionSharedObject
  return sessionSharedObject.getEndDate()
}
