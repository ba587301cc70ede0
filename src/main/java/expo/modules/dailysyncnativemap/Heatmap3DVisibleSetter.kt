/*
 * Sets 3D heatmap visibility on the view, treating a null value as false.
 */
package expo.modules.dailysyncnativemap

internal object Heatmap3DVisibleSetter : (DailySyncNativeMapView, Boolean?) -> Unit {
  override fun invoke(view: DailySyncNativeMapView, value: Boolean?) = view.setHeatmap3DVisible(value ?: false)
}
