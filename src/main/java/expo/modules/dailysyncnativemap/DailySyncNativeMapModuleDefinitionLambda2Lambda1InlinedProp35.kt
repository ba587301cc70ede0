package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * The list itself may be null, but its String elements are non-null.
 */
object DailySyncNativeMapModuleDefinitionLambda2Lambda1InlinedProp35 : Function0<KType> {
  override fun invoke(): KType = typeOf<List<String>?>()
}
