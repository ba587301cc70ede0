/*
 * Passes the tile list as setHeatmap2D's first argument, with null for the other two.
 */
package expo.modules.dailysyncnativemap

object SetHeatmap2DTiles : (DailySyncNativeMapView, List<String>?) -> Unit {
  override operator fun invoke(view: DailySyncNativeMapView, value: List<String>?) {
    view.setHeatmap2D(value, null, null)
  }
}
