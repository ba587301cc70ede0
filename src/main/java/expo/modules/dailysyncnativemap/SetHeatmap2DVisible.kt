/*
 * Passes the visibility flag as setHeatmap2D's third argument, with null for the first two.
 */
package expo.modules.dailysyncnativemap

object SetHeatmap2DVisible : (DailySyncNativeMapView, Boolean?) -> Unit {
  override operator fun invoke(view: DailySyncNativeMapView, value: Boolean?) {
    view.setHeatmap2D(null, null, value)
  }
}
