/*
 * Sets the view's line width, and makes no call when the width is null.
 */
package expo.modules.dailysyncnativemap

internal object LineWidthSetter : (DailySyncNativeMapView, Float?) -> Unit {
  override fun invoke(view: DailySyncNativeMapView, value: Float?) { value?.let { view.setLineWidth(it) } }
}
