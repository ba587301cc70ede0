/*
 * Calling this object returns the reflected Kotlin type Boolean?, which accepts null.
 */
package expo.modules.dailysyncnativemap

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object TerrainEnabledPropType : () -> KType {
  override operator fun invoke(): KType {
    return typeOf<Boolean?>()
  }
}
