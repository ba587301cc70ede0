/*
 * Calling this returns Map<String, Any>?, and typeOf keeps the key and value types.
 */
package expo.modules.dailysyncnativemap

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object CameraCommandPropType : () -> KType {
  override fun invoke(): KType = typeOf<Map<String, Any>?>()
}
