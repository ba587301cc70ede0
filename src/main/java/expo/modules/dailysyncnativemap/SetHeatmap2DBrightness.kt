package expo.modules.dailysyncnativemap

object SetHeatmap2DBrightness : (DailySyncNativeMapView, Double?) -> Unit {
  override operator fun invoke(view: DailySyncNativeMapView, value: Double?) {
    // Passes only brightness by name, so the other parameters take their declared defaults.
    view.setHeatmap2DAppearance(brightness = value)
  }
}
