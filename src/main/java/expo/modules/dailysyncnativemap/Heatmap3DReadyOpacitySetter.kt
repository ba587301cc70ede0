package expo.modules.dailysyncnativemap

internal object Heatmap3DReadyOpacitySetter : (DailySyncNativeMapView, Float?) -> Unit {
  /**
   * Unlike Heatmap3DOpacitySetter, null is forwarded to the view rather than skipped.
   */
  override fun invoke(view: DailySyncNativeMapView, value: Float?) = view.setHeatmap3DReadyOpacity(value)
}
