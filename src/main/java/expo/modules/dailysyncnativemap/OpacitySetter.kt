package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function2

internal object OpacitySetter : Function2<DailySyncNativeMapView, Float?, Unit> {
  /**
   * Null skips the call, so the previous opacity stays applied on the view.
   */
  override fun invoke(view: DailySyncNativeMapView, value: Float?) { value?.let { view.setOpacity(it) } }
}
