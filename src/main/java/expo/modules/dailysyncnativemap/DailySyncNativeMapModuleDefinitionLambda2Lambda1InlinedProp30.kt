package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Reports nullable Double, so null is accepted alongside any number.
 */
object DailySyncNativeMapModuleDefinitionLambda2Lambda1InlinedProp30 : Function0<KType> {
  override fun invoke(): KType = typeOf<Double?>()
}
