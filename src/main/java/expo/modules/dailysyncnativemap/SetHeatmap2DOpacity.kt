/*
 * Sets only the opacity value, passing null for setHeatmap2D's first and third arguments.
 */
package expo.modules.dailysyncnativemap

object SetHeatmap2DOpacity : (DailySyncNativeMapView, Double?) -> Unit {
  override operator fun invoke(view: DailySyncNativeMapView, value: Double?) {
    view.setHeatmap2D(null, value, null)
  }
}
