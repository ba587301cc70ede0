/*
 * Calling this object returns the reflected Kotlin type Double?, which accepts null.
 */
package expo.modules.dailysyncnativemap

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object Heatmap2DFallbackOpacityPropType : () -> KType {
  override operator fun invoke(): KType {
    return typeOf<Double?>()
  }
}
