/*
 * Calling this returns Map<String, Any>?, and typeOf keeps the key and value types.
 */
package expo.modules.dailysyncnativemap

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object HeatmapPalettePropType : () -> KType {
  override operator fun invoke(): KType {
    return typeOf<Map<String, Any>?>()
  }
}
