package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function2

internal object SelectionPointGeoJSONSetter : Function2<DailySyncNativeMapView, String?, Unit> {
  /**
   * A null GeoJSON string is forwarded unchanged rather than ignored here.
   */
  override fun invoke(view: DailySyncNativeMapView, value: String?) = view.setSelectionPointGeoJSON(value)
}
