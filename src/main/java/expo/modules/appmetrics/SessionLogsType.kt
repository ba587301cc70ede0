package expo.modules.appmetrics

import expo.modules.appmetrics.storage.SessionSharedObject
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * The type sessionLogs takes.
 */
private fun sessionLogsType(): KType = typeOf<SessionSharedObject>()
