/*
 * Hands the heatmap palette map, or null, directly to the view's setHeatmapPalette.
 */
package expo.modules.dailysyncnativemap

internal object HeatmapPaletteSetter : (DailySyncNativeMapView, Map<String, Any?>?) -> Unit {
  override fun invoke(view: DailySyncNativeMapView, value: Map<String, Any?>?) = view.setHeatmapPalette(value)
}
