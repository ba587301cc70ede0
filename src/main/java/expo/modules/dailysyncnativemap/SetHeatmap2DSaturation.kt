package expo.modules.dailysyncnativemap

object SetHeatmap2DSaturation : (DailySyncNativeMapView, Double?) -> Unit {
  override operator fun invoke(view: DailySyncNativeMapView, value: Double?) {
    // Passes only saturation by name, so the other parameters take their declared defaults.
    view.setHeatmap2DAppearance(saturation = value)
  }
}
