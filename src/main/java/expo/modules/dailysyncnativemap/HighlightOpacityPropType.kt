/*
 * Calling this object returns the reflected Kotlin type Double?, which accepts null.
 */
package expo.modules.dailysyncnativemap

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object HighlightOpacityPropType : () -> KType {
  override fun invoke(): KType = typeOf<Double?>()
}
