package expo.modules.dailysyncnativemap

object SetHeatmap2DContrast : (DailySyncNativeMapView, Double?) -> Unit {
  override operator fun invoke(view: DailySyncNativeMapView, value: Double?) {
    // Passes only contrast by name, so the other parameters take their declared defaults.
    view.setHeatmap2DAppearance(contrast = value)
  }
}
