/*
 * Returns a session's type value unchanged, with its type inferred from that property.
 */
package expo.modules.appmetrics

import expo.modules.appmetrics.storage.SessionSharedObject

internal fun sessionTypeProperty(sessionSharedObject: SessionSharedObject) = sessionSharedObject.type
