package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function2

internal object HeatmapReadinessScopeSetter : Function2<DailySyncNativeMapView, String?, Unit> {
  /**
   * Null is forwarded, so the view sees the readiness scope being cleared.
   */
  override fun invoke(view: DailySyncNativeMapView, value: String?) = view.setHeatmapReadinessScope(value)
}
