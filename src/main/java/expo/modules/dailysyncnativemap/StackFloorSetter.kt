package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function2

internal object StackFloorSetter : Function2<DailySyncNativeMapView, Float?, Unit> {
  /**
   * Null leaves the stack floor untouched. Only non-null values are applied.
   */
  override fun invoke(view: DailySyncNativeMapView, value: Float?) { value?.let { view.setStackFloor(it) } }
}
