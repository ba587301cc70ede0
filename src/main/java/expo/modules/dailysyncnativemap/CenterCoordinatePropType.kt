/*
 * Calling this returns List<Double>?, and typeOf keeps the element type with nullability.
 */
package expo.modules.dailysyncnativemap

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object CenterCoordinatePropType : () -> KType {
  override operator fun invoke(): KType {
    return typeOf<List<Double>?>()
  }
}
