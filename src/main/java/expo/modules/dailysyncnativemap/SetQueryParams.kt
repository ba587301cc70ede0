/*
 * Forwards the query parameter string, null included, unchanged to the map view.
 */
package expo.modules.dailysyncnativemap

object SetQueryParams : (DailySyncNativeMapView, String?) -> Unit {
  override operator fun invoke(view: DailySyncNativeMapView, value: String?) {
    view.setQueryParams(value)
  }
}
