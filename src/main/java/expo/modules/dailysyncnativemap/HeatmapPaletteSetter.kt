package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function2

internal object HeatmapPaletteSetter : Function2<DailySyncNativeMapView, Map<String, Any?>?, Unit> {
  /**
   * The palette map goes straight to the view, null included, with no default.
   */
  override fun invoke(view: DailySyncNativeMapView, value: Map<String, Any?>?) = view.setHeatmapPalette(value)
}
