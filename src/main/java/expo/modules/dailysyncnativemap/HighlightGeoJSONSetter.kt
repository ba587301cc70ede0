/*
 * Passes highlight GeoJSON text, or null, straight to the view unchanged.
 */
package expo.modules.dailysyncnativemap

internal object HighlightGeoJSONSetter : (DailySyncNativeMapView, String?) -> Unit {
  override fun invoke(view: DailySyncNativeMapView, value: String?) = view.setHighlightGeoJSON(value)
}
