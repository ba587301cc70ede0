package expo.modules.appmetrics

import expo.modules.appmetrics.storage.SessionSharedObject

/**
 * An empty args array throws; a non-SessionSharedObject element throws ClassCastException.
 */
internal fun sessionIdProperty(it: Array<Any?>) = (it[0] as SessionSharedObject).sessionId
