package expo.modules.dailysyncnativemap

object SetHeatmap2DAppearanceThird : (DailySyncNativeMapView, Double?) -> Unit {
  override operator fun invoke(view: DailySyncNativeMapView, value: Double?) {
    // Passes only intensity by name, so the other parameters take their declared defaults.
    view.setHeatmap2DAppearance(intensity = value)
  }
}
