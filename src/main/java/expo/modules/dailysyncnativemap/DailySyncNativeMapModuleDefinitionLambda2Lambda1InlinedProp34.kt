package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Nullable map with String keys and non-null values of any type.
 */
object DailySyncNativeMapModuleDefinitionLambda2Lambda1InlinedProp34 : Function0<KType> {
  override fun invoke(): KType = typeOf<Map<String, Any>?>()
}
