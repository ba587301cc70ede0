package expo.modules.appmetrics

import expo.modules.appmetrics.storage.SessionSharedObject

/**
 * Same cast rule: args[0] must be a SessionSharedObject.
 */
internal fun sessionStartDateProperty(it: Array<Any?>) = (it[0] as SessionSharedObject).startDate
