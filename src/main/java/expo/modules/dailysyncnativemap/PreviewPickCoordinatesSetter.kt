/*
 * Sends preview pick coordinates to the view, replacing a null list with an empty list.
 */
package expo.modules.dailysyncnativemap

internal object PreviewPickCoordinatesSetter : (DailySyncNativeMapView, List<List<Double>>?) -> Unit {
  override fun invoke(view: DailySyncNativeMapView, value: List<List<Double>>?) = view.setPreviewPickCoordinates(value ?: emptyList())
}
