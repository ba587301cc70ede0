package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Reports nullable String as the type, so null is accepted here.
 */
object DailySyncNativeMapModuleDefinitionLambda2Lambda1InlinedProp27 : Function0<KType> {
  override fun invoke(): KType = typeOf<String?>()
}
