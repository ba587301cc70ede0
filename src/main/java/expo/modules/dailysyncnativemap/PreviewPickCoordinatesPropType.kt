/*
 * Calling this returns List<List<Double>>?, and typeOf keeps both nested element types.
 */
package expo.modules.dailysyncnativemap

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PreviewPickCoordinatesPropType : () -> KType {
  override fun invoke(): KType = typeOf<List<List<Double>>?>()
}
