/*
 * Calling this returns Float?, a nullable single-precision type, not Double.
 */
package expo.modules.dailysyncnativemap

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StackFloorPropType : () -> KType {
  override operator fun invoke(): KType {
    return typeOf<Float?>()
  }
}
