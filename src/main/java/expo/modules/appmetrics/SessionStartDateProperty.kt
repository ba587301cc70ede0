/*
 * Returns a session's startDate unchanged, with its type inferred from that property.
 */
package expo.modules.appmetrics

import expo.modules.appmetrics.storage.SessionSharedObject

internal fun sessionStartDateProperty(sessionSharedObject: SessionSharedObject) = sessionSharedObject.startDate
