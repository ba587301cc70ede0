/*
 * Calling this object returns the reflected Kotlin type String?, which accepts null.
 */
package expo.modules.dailysyncnativemap

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ServerUrlPropType : () -> KType {
  override operator fun invoke(): KType {
    return typeOf<String?>()
  }
}
