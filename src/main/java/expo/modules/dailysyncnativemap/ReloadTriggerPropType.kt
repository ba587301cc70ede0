/*
 * Calling this returns Int?, a nullable whole-number type, not Double.
 */
package expo.modules.dailysyncnativemap

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ReloadTriggerPropType : () -> KType {
  override fun invoke(): KType = typeOf<Int?>()
}
