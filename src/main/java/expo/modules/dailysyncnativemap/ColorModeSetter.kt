/*
 * Sets the view's color mode, and makes no call when the string is null.
 */
package expo.modules.dailysyncnativemap

internal object ColorModeSetter : (DailySyncNativeMapView, String?) -> Unit {
  override fun invoke(view: DailySyncNativeMapView, value: String?) { value?.let { view.setColorMode(it) } }
}
