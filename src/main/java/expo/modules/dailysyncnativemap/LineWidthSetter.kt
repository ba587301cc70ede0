package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function2

internal object LineWidthSetter : Function2<DailySyncNativeMapView, Float?, Unit> {
  /**
   * Null skips the call, so removing the prop keeps the last line width.
   */
  override fun invoke(view: DailySyncNativeMapView, value: Float?) { value?.let { view.setLineWidth(it) } }
}
