/*
 * Returns a session's sessionId straight from the shared object, with no conversion.
 */
package expo.modules.appmetrics

import expo.modules.appmetrics.storage.SessionSharedObject

internal fun sessionIdProperty(sessionSharedObject: SessionSharedObject) = sessionSharedObject.sessionId
