/*
 * Calling this object returns the reflected Kotlin type Boolean?, which accepts null.
 */
package expo.modules.dailysyncnativemap

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object Heatmap2DVisiblePropType : () -> KType {
  override fun invoke(): KType = typeOf<Boolean?>()
}
