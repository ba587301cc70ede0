package expo.modules.dailysyncnativemap

import kotlin.jvm.functions.Function2

internal object ColorModeSetter : Function2<DailySyncNativeMapView, String?, Unit> {
  /**
   * A null mode is ignored, so the view keeps its current color mode.
   */
  override fun invoke(view: DailySyncNativeMapView, value: String?) { value?.let { view.setColorMode(it) } }
}
