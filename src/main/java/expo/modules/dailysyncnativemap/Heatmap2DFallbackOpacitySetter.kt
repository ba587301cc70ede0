/*
 * Forwards the 2D fallback opacity to the view, passing null through rather than defaulting it.
 */
package expo.modules.dailysyncnativemap

internal object Heatmap2DFallbackOpacitySetter : (DailySyncNativeMapView, Double?) -> Unit {
  override fun invoke(view: DailySyncNativeMapView, value: Double?) = view.setHeatmap2DFallbackOpacity(value)
}
