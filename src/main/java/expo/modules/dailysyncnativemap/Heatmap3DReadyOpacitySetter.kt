package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function2

internal object Heatmap3DReadyOpacitySetter : Function2<DailySyncNativeMapView, Float?, Unit> {
  /**
   * Unlike OpacitySetter, null is forwarded to the view rather than skipped.
   */
  override fun invoke(view: DailySyncNativeMapView, value: Float?) = view.setHeatmap3DReadyOpacity(value)
}
