/*
 * Supplies the Kotlin runtime type of the map view class, built with typeOf.
 */
package expo.modules.dailysyncnativemap

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ViewType : () -> KType {
  override operator fun invoke(): KType {
    return typeOf<DailySyncNativeMapView>()
  }
}
