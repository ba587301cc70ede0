package expo.modules.dailysyncnativemap

object SetHeatmap2DAppearanceSecond : (DailySyncNativeMapView, Double?) -> Unit {
  override operator fun invoke(view: DailySyncNativeMapView, value: Double?) {
    // Passes only opacity by name, so the other parameters take their declared defaults.
    view.setHeatmap2DAppearance(opacity = value)
  }
}
