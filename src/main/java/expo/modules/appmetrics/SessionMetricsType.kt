package expo.modules.appmetrics

import expo.modules.appmetrics.storage.SessionSharedObject
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Must stay in step with the cast in sessionMetrics.
 */
private fun sessionMetricsType(): KType = typeOf<SessionSharedObject>()
