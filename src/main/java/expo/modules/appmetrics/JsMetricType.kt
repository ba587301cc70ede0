/*
 * Singleton function that supplies the reflected KType of JsMetric on each call.
 */
package expo.modules.appmetrics

import expo.modules.appmetrics.storage.JsMetric
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object JsMetricType : (() -> KType) {
    override fun invoke(): KType = typeOf<JsMetric>()
}
