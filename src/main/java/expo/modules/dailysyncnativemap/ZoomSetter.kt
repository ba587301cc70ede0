/*
 * Sets the view's zoom, and makes no call when the value is null.
 */
package expo.modules.dailysyncnativemap

internal object ZoomSetter : (DailySyncNativeMapView, Double?) -> Unit {
  override fun invoke(view: DailySyncNativeMapView, value: Double?) { value?.let { view.setZoom(it) } }
}
