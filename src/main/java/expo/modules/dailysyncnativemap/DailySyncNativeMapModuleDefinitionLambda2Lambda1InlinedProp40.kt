package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Nullable Boolean, so an absent value stays distinct from false.
 */
object DailySyncNativeMapModuleDefinitionLambda2Lambda1InlinedProp40 : Function0<KType> {
  override fun invoke(): KType = typeOf<Boolean?>()
}
