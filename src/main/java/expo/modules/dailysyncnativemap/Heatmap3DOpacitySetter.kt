/*
 * Sets the view's opacity from a Float, and makes no call when the value is null.
 */
package expo.modules.dailysyncnativemap

internal object Heatmap3DOpacitySetter : (DailySyncNativeMapView, Float?) -> Unit {
  override fun invoke(view: DailySyncNativeMapView, value: Float?) { value?.let { view.setOpacity(it) } }
}
