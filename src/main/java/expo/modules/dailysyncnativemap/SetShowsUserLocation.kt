/*
 * Turns user location display on or off, and a null value counts as false.
 */
package expo.modules.dailysyncnativemap

object SetShowsUserLocation : (DailySyncNativeMapView, Boolean?) -> Unit {
  override operator fun invoke(view: DailySyncNativeMapView, value: Boolean?) {
    view.setShowsUserLocation(value ?: false)
  }
}
