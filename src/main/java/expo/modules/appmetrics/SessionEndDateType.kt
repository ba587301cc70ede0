package expo.modules.appmetrics

import expo.modules.appmetrics.storage.SessionSharedObject
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * The type sessionEndDate takes.
 */
private fun sessionEndDateType(): KType = typeOf<SessionSharedObject>()
