package expo.modules.appmetrics

import expo.modules.appmetrics.storage.SessionSharedObject
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Must match the type sessionEndDate casts args[0] to.
 */
private fun sessionEndDateType(): KType = typeOf<SessionSharedObject>()
