package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function2

internal object PreviewTrackGeoJSONSetter : Function2<DailySyncNativeMapView, String?, Unit> {
  /**
   * A null track GeoJSON is passed through, and no default is substituted here.
   */
  override fun invoke(view: DailySyncNativeMapView, value: String?) = view.setPreviewTrackGeoJSON(value)
}
