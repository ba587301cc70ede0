package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function2

internal object PreviewMarkersGeoJSONSetter : Function2<DailySyncNativeMapView, String?, Unit> {
  /**
   * A null marker GeoJSON reaches the view as null, not as an empty string.
   */
  override fun invoke(view: DailySyncNativeMapView, value: String?) = view.setPreviewMarkersGeoJSON(value)
}
