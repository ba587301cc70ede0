/*
 * Forwards preview marker GeoJSON, null included, to the view without any change.
 */
package expo.modules.dailysyncnativemap

internal object PreviewMarkersGeoJSONSetter : (DailySyncNativeMapView, String?) -> Unit {
  override fun invoke(view: DailySyncNativeMapView, value: String?) = view.setPreviewMarkersGeoJSON(value)
}
