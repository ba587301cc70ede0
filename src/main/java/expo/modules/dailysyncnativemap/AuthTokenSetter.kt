/*
 * Passes an auth token, null included, straight to the view's setAuthToken.
 */
package expo.modules.dailysyncnativemap

internal object AuthTokenSetter : (DailySyncNativeMapView, String?) -> Unit {
  override fun invoke(view: DailySyncNativeMapView, value: String?) = view.setAuthToken(value)
}
