/*
 * Forwards preview track GeoJSON, null included, to the view without any change.
 */
package expo.modules.dailysyncnativemap

internal object PreviewTrackGeoJSONSetter : (DailySyncNativeMapView, String?) -> Unit {
  override fun invoke(view: DailySyncNativeMapView, value: String?) = view.setPreviewTrackGeoJSON(value)
}
