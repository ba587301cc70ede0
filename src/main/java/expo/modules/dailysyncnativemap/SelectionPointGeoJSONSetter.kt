/*
 * Forwards selection point GeoJSON, null included, to the view without any change.
 */
package expo.modules.dailysyncnativemap

internal object SelectionPointGeoJSONSetter : (DailySyncNativeMapView, String?) -> Unit {
  override fun invoke(view: DailySyncNativeMapView, value: String?) = view.setSelectionPointGeoJSON(value)
}
