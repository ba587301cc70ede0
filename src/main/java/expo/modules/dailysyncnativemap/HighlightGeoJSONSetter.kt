package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function2

internal object HighlightGeoJSONSetter : Function2<DailySyncNativeMapView, String?, Unit> {
  /**
   * A null highlight GeoJSON is forwarded as is, with no default.
   */
  override fun invoke(view: DailySyncNativeMapView, value: String?) = view.setHighlightGeoJSON(value)
}
