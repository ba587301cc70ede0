/*
 * Passes the map style JSON string, or null, straight to the view.
 */
package expo.modules.dailysyncnativemap

internal object MapStyleJSONSetter : (DailySyncNativeMapView, String?) -> Unit {
  override fun invoke(view: DailySyncNativeMapView, value: String?) = view.setMapStyleJSON(value)
}
