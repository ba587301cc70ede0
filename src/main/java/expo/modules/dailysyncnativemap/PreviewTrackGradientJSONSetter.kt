/*
 * Passes preview track gradient JSON, or null, straight through to the view.
 */
package expo.modules.dailysyncnativemap

internal object PreviewTrackGradientJSONSetter : (DailySyncNativeMapView, String?) -> Unit {
  override fun invoke(view: DailySyncNativeMapView, value: String?) = view.setPreviewTrackGradientJSON(value)
}
