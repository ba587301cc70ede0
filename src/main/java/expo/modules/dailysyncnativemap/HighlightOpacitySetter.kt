package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function2

internal object HighlightOpacitySetter : Function2<DailySyncNativeMapView, Double?, Unit> {
  /**
   * Null becomes 1.0, unlike selection point opacity, which defaults to 0.0.
   */
  override fun invoke(view: DailySyncNativeMapView, value: Double?) = view.setHighlightOpacity(value ?: 1.0)
}
