package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Nullable Int, so only whole numbers or null are accepted here.
 */
object DailySyncNativeMapModuleDefinitionLambda2Lambda1InlinedProp6 : Function0<KType> {
  override fun invoke(): KType = typeOf<Int?>()
}
