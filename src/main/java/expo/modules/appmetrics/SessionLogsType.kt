package expo.modules.appmetrics

import expo.modules.appmetrics.storage.SessionSharedObject
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Keep equal to the type sessionLogs casts its first argument to.
 */
private fun sessionLogsType(): KType = typeOf<SessionSharedObject>()
