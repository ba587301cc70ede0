package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Nullable list of Double lists; inner lists and their numbers are non-null.
 */
object DailySyncNativeMapModuleDefinitionLambda2Lambda1InlinedProp28 : Function0<KType> {
  override fun invoke(): KType = typeOf<List<List<Double>>?>()
}
