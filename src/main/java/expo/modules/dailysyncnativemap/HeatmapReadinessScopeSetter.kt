/*
 * Forwards the heatmap readiness scope string, null included, to the view unchanged.
 */
package expo.modules.dailysyncnativemap

internal object HeatmapReadinessScopeSetter : (DailySyncNativeMapView, String?) -> Unit {
  override fun invoke(view: DailySyncNativeMapView, value: String?) = view.setHeatmapReadinessScope(value)
}
