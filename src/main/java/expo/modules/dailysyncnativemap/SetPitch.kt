/*
 * Applies a pitch to the map view; a null value leaves setPitch uncalled.
 */
package expo.modules.dailysyncnativemap

object SetPitch : (DailySyncNativeMapView, Double?) -> Unit {
  override operator fun invoke(view: DailySyncNativeMapView, value: Double?) {
    if (value != null) {
      view.setPitch(value)
    }
  }
}
