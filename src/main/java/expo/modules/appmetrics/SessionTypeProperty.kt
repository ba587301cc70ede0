package expo.modules.appmetrics

import expo.modules.appmetrics.storage.SessionSharedObject

/**
 * Fails with ClassCastException unless args[0] is a SessionSharedObject.
 */
internal fun sessionTypeProperty(it: Array<Any?>) = (it[0] as SessionSharedObject).type
