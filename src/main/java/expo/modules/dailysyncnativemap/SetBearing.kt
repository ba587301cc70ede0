/*
 * Applies a bearing to the map view; a null value leaves setBearing uncalled.
 */
package expo.modules.dailysyncnativemap

object SetBearing : (DailySyncNativeMapView, Double?) -> Unit {
  override operator fun invoke(view: DailySyncNativeMapView, value: Double?) {
    if (value != null) {
      view.setBearing(value)
    }
  }
}
