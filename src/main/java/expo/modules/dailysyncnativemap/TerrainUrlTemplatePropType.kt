/*
 * Calling this object returns the reflected Kotlin type String?, which accepts null.
 */
package expo.modules.dailysyncnativemap

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object TerrainUrlTemplatePropType : () -> KType {
  override fun invoke(): KType = typeOf<String?>()
}
