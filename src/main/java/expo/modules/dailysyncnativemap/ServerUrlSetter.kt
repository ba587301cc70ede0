/*
 * Passes the server URL, or null, straight through to the view.
 */
package expo.modules.dailysyncnativemap

internal object ServerUrlSetter : (DailySyncNativeMapView, String?) -> Unit {
  override fun invoke(view: DailySyncNativeMapView, value: String?) = view.setServerUrl(value)
}
