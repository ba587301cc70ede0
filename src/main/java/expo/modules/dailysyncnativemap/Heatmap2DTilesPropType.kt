/*
 * Calling this returns List<String>?, and typeOf keeps the element type with nullability.
 */
package expo.modules.dailysyncnativemap

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object Heatmap2DTilesPropType : () -> KType {
  override fun invoke(): KType = typeOf<List<String>?>()
}
