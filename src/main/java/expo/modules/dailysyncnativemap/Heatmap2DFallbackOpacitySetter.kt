package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function2

internal object Heatmap2DFallbackOpacitySetter : Function2<DailySyncNativeMapView, Double?, Unit> {
  /**
   * This takes a Double, not a Float. Null is forwarded to the view unchanged.
   */
  override fun invoke(view: DailySyncNativeMapView, value: Double?) = view.setHeatmap2DFallbackOpacity(value)
}
