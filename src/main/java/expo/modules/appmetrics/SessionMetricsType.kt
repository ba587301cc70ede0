package expo.modules.appmetrics

import expo.modules.appmetrics.storage.SessionSharedObject
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * The type sessionMetrics takes.
 */
private fun sessionMetricsType(): KType = typeOf<SessionSharedObject>()
